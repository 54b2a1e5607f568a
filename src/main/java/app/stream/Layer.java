/*
 * Holds the state of one overlay layer: its WebView, the MaskLayout that contains it, its JSON
 * configuration, and mutable load and refresh bookkeeping. OverlayWebClient sets ready and reads
 * json to choose how the host re-applies the layer. equals, hashCode and toString cover all nine
 * fields, including the mutable ones.
 */
package app.stream;

import android.webkit.WebView;

import org.json.JSONObject;

public final class Layer {

    public final WebView view;  
    public final MaskLayout container;
    /**
     * Mutable, so replacing it changes this layer's equality and hash.
     */
    public JSONObject json;
    /**
     * Starts false; OverlayWebClient sets it when a page finishes loading.
     */
    public boolean ready;
    public String loaded;
    public long refresh;
    public long refreshedAt;
    public int padding;
    public boolean outputHidden;

    public Layer(WebView view, MaskLayout container, JSONObject json) {
        this.view = view;
        this.container = container;
        this.json = json;
        this.ready = false;
        this.loaded = "";
        this.refresh = -1;
        this.refreshedAt = 0;
        this.padding = 0;
        this.outputHidden = false;
    }

    /**
     * WebView, MaskLayout and JSONObject do not override equals, so two layers are equal only when
     * they share those exact instances and every other field also matches.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Layer)) {
            return false;
        } else {
            Layer rhs = (Layer) other;
            if (!this.view.equals(rhs.view)) {
                return false;
            } else if (!this.container.equals(rhs.container)) {
                return false;
            } else if (!this.json.equals(rhs.json)) {
                return false;
            } else if (this.ready != rhs.ready) {
                return false;
            } else if (!this.loaded.equals(rhs.loaded)) {
                return false;
            } else if (this.refresh != rhs.refresh) {
                return false;
            } else if (this.refreshedAt != rhs.refreshedAt) {
                return false;
            } else if (this.padding != rhs.padding) {
                return false;
            } else if (this.outputHidden != rhs.outputHidden) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Mutable fields feed the hash, so a Layer used as a hash key or set element becomes
     * unreachable after any of those fields changes.
     */
    @Override
    public final int hashCode() {
        int result = this.view.hashCode();
        result = (result * 31) + this.container.hashCode();
        result = (result * 31) + this.json.hashCode();
        result = (result * 31) + Boolean.hashCode(this.ready);
        result = (result * 31) + this.loaded.hashCode();
        result = (result * 31) + Long.hashCode(this.refresh);
        result = (result * 31) + Long.hashCode(this.refreshedAt);
        result = (result * 31) + Integer.hashCode(this.padding);
        result = (result * 31) + Boolean.hashCode(this.outputHidden);
        return result;
    }

    /**
     * Uses String.valueOf on the object fields, so a null view, container or json prints as "null"
     * instead of throwing.
     */
    @Override
    public final String toString() {
        String view = String.valueOf(this.view);
        String container = String.valueOf(this.container);
        String json = String.valueOf(this.json);
        String ready = Boolean.toString(this.ready);
        String loaded = this.loaded;
        String refresh = Long.toString(this.refresh);
        String refreshedAt = Long.toString(this.refreshedAt);
        String padding = Integer.toString(this.padding);
        String outputHidden = Boolean.toString(this.outputHidden);
        return "Layer(view=" + view + ", container=" + container + ", json=" + json +
          ", ready=" + ready + ", loaded=" + loaded + ", refresh=" + refresh + 
          ", refreshedAt=" + refreshedAt + ", padding=" + padding + 
          ", outputHidden=" + outputHidden + ")";
    }

}
