/*
 * Keeps the overlay layers shown in a frame, together with scale factors and a lazily built bridge
 * script, and pushes each layer's settings into its web view as JavaScript. applyStyle sizes and
 * decorates the page behind the bridge script, while applyLayer hands the layer's JSON to the
 * page's own setLayer function. Both work on copies of the layer's JSON, so the stored settings
 * keep their unscaled values.
 */
package app.stream;

import android.content.Context;
import android.widget.FrameLayout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import app.lambdas.IndexedLambda;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OverlayController {
    public final Context context;
    public final FrameLayout frame;
    public final int width;
    public final int height;
    public final AudioMixer audioMixer;
    /**
     * Insertion-ordered, so iteration follows the order in which layers were added.
     */
    public final LinkedHashMap<String, Layer> layerMap;
    public long lastTimestamp;
    public double scaleX;
    public double scaleY;
    /**
     * Built on the first getValue call and reused for every later style script.
     */
    public final Lazy bridgeScript;

    public OverlayController(Context context, FrameLayout frame, int width, int height, AudioMixer audioMixer) {
        this.context = context;
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.audioMixer = audioMixer;
        layerMap = new LinkedHashMap<>();
        lastTimestamp = Long.MIN_VALUE;
        scaleX = 1.0;
        scaleY = 1.0;
        bridgeScript = LazyKt.lazy(new IndexedLambda(13, this));
    }

    // Injects the bridge script and applies the scaled box size and decoration effects to the page.
    public final void applyStyle(Layer layer) throws JSONException {
        JSONObject style = new JSONObject(layer.json.toString());
        for (String key : (List<String>) ArraysKt.asList(new String[]{"borderWidth", "shadowBlur", "shadowX", "shadowY",
                "glowBlur"})) {
            // All these lengths scale by scaleX, the vertical shadow offset included. Missing keys
            // count as 0, and borderWidth 4 at scaleX 1.5 becomes 6.0.
            style.put(key, layer.json.optDouble(key, 0.0) * scaleX);
        }
        style.put("chromaEnabled", false);
        // The root element gets the decoration without its border and the body gets it without
        // shadow or glow. Width and height throw JSONException if absent, and the script's result
        // is ignored.
        layer.view.evaluateJavascript(StringsKt.trimIndent((String) bridgeScript.getValue()
                + "\n            if (getComputedStyle(document.documentElement).backgroundImage === 'none') {\n                document.documentElement.style.backgroundImage = 'linear-gradient(transparent,transparent)';\n            }\n            Object.assign(document.body.style,{boxSizing:'border-box',margin:'"
                + layer.padding + "px',\n                width:'" + layer.json.getDouble("width") * scaleX + "px',height:'"
                + layer.json.getDouble("height") * scaleY + "px'});\n            { const decoration=" + style
                + ";\n            window.OverlayRenderer.effects(document.documentElement,{...decoration,chromaEnabled:false,borderWidth:0},false);\n            window.OverlayRenderer.effects(document.body,{...decoration,shadowBlur:0,shadowX:0,shadowY:0,glowBlur:0},true); }\n        "),
                null);
    }

    public final void applyLayer(Layer layer) throws JSONException {
        JSONObject json = new JSONObject(layer.json.toString()).put("chromaEnabled", false).put("_outputHidden", layer.outputHidden);
        // The script returns false while the page has no setLayer function and true after calling
        // it; OverlayCallback receives that result.
        layer.view.evaluateJavascript("(function() { if (typeof window.setLayer !== 'function') return false;window.setLayer("
                + json + "," + scaleX + "," + scaleY + "," + layer.padding + "); return true; })()", new OverlayCallback(layer));
    }
}
