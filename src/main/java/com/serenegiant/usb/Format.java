/*
 * Describes a camera's supported picture formats as a tree: each Format holds descriptors, and
 * each Descriptor holds frame intervals. All three levels implement Parcelable and write their int
 * fields in a fixed order that their Parcel constructors read back in the same order. Child lists
 * are written with writeTypedList and rebuilt with the child type's CREATOR. The clone methods
 * copy the fields and then replace each child list with a new list of cloned children, so changing
 * a clone leaves the original's lists untouched.
 */
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The formats of the USB camera's pictures. */
public class Format implements Parcelable, Cloneable {
    /** index of the format descriptor. */
    public int index;
    /** type is the format type. */
    public int type;

    /** List of screen size descriptions. */
    public List<Descriptor> frameDescriptors;

    /**
     * The list is stored as given and not copied, so later changes made by the caller show
     * through.
     */
    public Format(int index, int type, List<Descriptor> frameDescriptors) {
        this.index = index;
        this.type = type;
        this.frameDescriptors = frameDescriptors;
    }

    /** It describes the screen of the supported picture format.  */
    public static class Descriptor implements Parcelable, Cloneable {
        /** Descriptor index. */
        public int index;
        /** Descriptor type. */
        public int type;
        /** Width of the image frame. The unit is pixels. */
        public int width;
        /** Height of the image frame. The unit is pixels. */
        public int height;
        /** Default frame rate. */
        public int fps;
        /** Frame interval. */
        public int frameInterval;
        /** Various frame intervals. */
        public List<Interval> intervals;

        public Descriptor(int index, int type, int width, int height, int fps, int frameInterval, List<Interval> intervals) {
            this.index = index;
            this.type = type;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.frameInterval = frameInterval;
            this.intervals = intervals;
        }

        /**
         * Create an object from a Parcel.
         *
         * @param in Parcel object.
         */
        public Descriptor(Parcel in) {
            // Reads in the exact order writeToParcel writes: index, type, width, height, fps,
            // frameInterval, then the interval list. Adding a field means changing both methods
            // together.
            index = in.readInt();
            type = in.readInt();
            width = in.readInt();
            height = in.readInt();
            fps = in.readInt();
            frameInterval = in.readInt();
            // createTypedArrayList returns null when a null list was written, so intervals may be
            // null after unparcelling.
            intervals = in.createTypedArrayList(Interval.CREATOR);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public String toString() {
            // Locale.US keeps the digits in ASCII whatever the device locale. For example, width
            // 640, height 480, fps 30, type 4 and index 1 print Size(640x480@30,type:4,index:1).
            return String.format(Locale.US, "Size(%dx%d@%d,type:%d,index:%d)", width, height, fps, type, index);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeInt(type);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(fps);
            dest.writeInt(frameInterval);
            dest.writeTypedList(intervals);
        }


        /**
         * Lets Format's Parcel constructor rebuild its descriptor list, and lets a Parcel rebuild
         * a single descriptor.
         */
        public static final Creator<Descriptor> CREATOR = new Creator<Descriptor>() {
            @Override
            public Descriptor createFromParcel(Parcel in) {
                return new Descriptor(in);
            }

            @Override
            public Descriptor[] newArray(int size) {
                return new Descriptor[size];
            }
        };

        @Override
        public Descriptor clone() {
            Descriptor result = null;
            try {
                // super.clone makes a shallow copy of every field, including a reference to the
                // same intervals list, which is replaced below.
                result = (Descriptor) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // super.clone throws only if the class did not implement Cloneable, so result is
            // normally set. The fallback builds the copy from the fields by hand.
            if (result == null) {
                result = new Descriptor(index, type, width, height, fps, frameInterval, new ArrayList<>());
            }
            final List<Interval> tmp = new ArrayList<>();
            // A null interval list becomes an empty list in the clone, so a cloned descriptor
            // never has null intervals.
            if (intervals != null) {
                for (final Interval interval: intervals) {
                    tmp.add(interval.clone());
                }
            }
            result.intervals = tmp;

            return result;
        }
    }

    /**
     * Create an object from a Parcel.
     *
     * @param in Parcel object.
     */
    public Format(Parcel in) {
        // Reads in the same order writeToParcel writes: index, type, then the descriptor list. The
        // list comes back null if a null list was written.
        index = in.readInt();
        type = in.readInt();
        frameDescriptors = in.createTypedArrayList(Descriptor.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(type);
        // Each descriptor writes its own interval list inside this list, so one call stores the
        // whole tree.
        dest.writeTypedList(frameDescriptors);
    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in);
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };

    /** A frame interval of a screen description. */
    public static class Interval implements Parcelable, Cloneable {
        /** The interval index. */
        public int index;
        /** The interval value. */
        public int value;
        /** The interval fps. */
        public int fps;

        public Interval(int index, int value, int fps) {
            this.index = index;
            this.value = value;
            this.fps = fps;
        }

        /**
         * Reads index, value and fps in the order writeToParcel writes them.
         */
        public Interval(Parcel in) {
            this.index = in.readInt();
            this.value = in.readInt();
            this.fps = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeInt(value);
            dest.writeInt(fps);
        }

        public static final Creator<Interval> CREATOR = new Creator<Interval>() {
            @Override
            public Interval createFromParcel(Parcel in) {
                return new Interval(in);
            }

            @Override
            public Interval[] newArray(int size) {
                return new Interval[size];
            }
        };

        @Override
        public Interval clone() {
            Interval result = null;
            try {
                // Interval has only int fields, so the shallow copy is already complete.
                result = (Interval) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if (result == null) {
                result = new Interval(index, value, fps);
            }
            return result;
        }
    }

    @Override
    public Format clone() {
        Format result = null;
        try {
            result = (Format) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = new Format(index, type, new ArrayList<>());
        }
        final List<Descriptor> tmp = new ArrayList<>();
        // A null descriptor list becomes an empty list in the clone. Each descriptor is copied
        // through Descriptor.clone, so the clone shares no list with the original at either level.
        if (frameDescriptors != null) {
            for (final Descriptor descriptor: frameDescriptors) {
                tmp.add(descriptor.clone());
            }
        }
        result.frameDescriptors = tmp;
        return result;
    }
}
