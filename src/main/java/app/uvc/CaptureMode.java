/*
 * An immutable capture mode of a USB camera: size, frame rate and a format type. Equality and
 * hashing use all four fields, so two modes match only when every field matches. The constructor
 * takes fps before type, which is not the order the fields are declared in.
 */
package app.uvc;

import androidx.annotation.NonNull;

public final class CaptureMode {
    public final int fps;
    public final int type;
    public final int width;
    public final int height;

    public CaptureMode( int width, int height, int fps, int type ) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.type = type;
    }

    @Override public boolean equals( Object obj ) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CaptureMode)) {
            return false;
        }
        CaptureMode mode = (CaptureMode) obj;
        if (this.width != mode.width) {
            return false;
        }
        if (this.height != mode.height) {
            return false;
        }
        if (this.fps != mode.fps) {
            return false;
        }
        return this.type == mode.type;
    }

    @Override public int hashCode( ) {
        // Integer.hashCode returns the value itself, so this is ((width*31 + height)*31 + fps)*31
        // + type; for example, 1, 2, 3 and 4 give 33, then 1026, then 31810.
        return (((((Integer.hashCode( this.width ) * 31) + Integer.hashCode( this.height )) * 31) + Integer.hashCode( this.fps )) * 31) + Integer.hashCode( this.type );
    }

    @NonNull @Override public String toString( ) {
        return "Mode(width=" + this.width + ", height=" + this.height + ", fps=" + this.fps + ", type=" + this.type + ")";
    }
}
