package app.stream;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class OverlayManager {
    /**
     * Shared instance. Its monitor is the lock held by loadDocument, saveDocument, deleteAsset,
     * applyMediaAction and listAssets, so callers must go through this one object for those
     * methods to exclude each other.
     */
    public static final OverlayManager INSTANCE = new OverlayManager();

    /**
     * Maps a lowercase file extension to the MIME type that listAssets reports. Its key set also
     * decides which files in the asset folder count as assets when folders are deleted or renamed.
     * Lookup is case-sensitive: a file ending in ".PNG" has extension "PNG", which is not a key.
     */
    public static final Map<String, String> MIME_TYPES = MapsKt.mapOf(new Pair("png", "image/png"), new Pair("jpg", "image/jpeg"),
            new Pair("jpeg", "image/jpeg"), new Pair("gif", "image/gif"), new Pair("webp", "image/webp"),
            new Pair("mp4", "video/mp4"), new Pair("webm", "video/webm"));

    /**
     * Returns the "overlay-assets" folder, creating it and any missing parents on first use. The
     * isDirectory test runs first, so mkdirs is only tried when the folder is absent. The method
     * is called on every asset lookup, so each resolve touches the file system.
     */
    public static File getAssetDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "overlay-assets");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Overlay storage could not be created");
        }
        return directory;
    }

    public static File resolveAssetFile(Context context, String asset) {
        // The whole string must match: "/overlay-assets/", then one or more lowercase hex digits
        // or hyphens, then one of the listed extensions. No further slash or dot can appear before
        // the extension, so the name always refers to a direct child of the asset folder. For
        // example, "/overlay-assets/3f2a-9c.png" passes, while "/overlay-assets/A1.png"
        // (uppercase) and "/overlay-assets/x.PNG" fail.
        if (Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(png|jpe?g|gif|webp|mp4|webm)").matcher(asset).matches()) {
            // The pattern guarantees a '/', so substringAfterLast always yields the bare file
            // name, such as "3f2a-9c.png". Its fallback argument is never used.
            File file = new File(getAssetDirectory(context), StringsKt.substringAfterLast(asset, '/', asset));
            // A path that matches the pattern but names a missing file or a directory also falls
            // through to null. Callers turn null into "Asset not found" or a missing-file message.
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Each call parses the stored string into a new JSONObject, so callers may change the result
     * without touching the stored copy; getLiveDocument relies on this. Mode 0 is
     * Context.MODE_PRIVATE. A stored value that is not a JSON object makes the constructor throw
     * JSONException.
     */
    public final synchronized JSONObject loadDocument(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("overlay-editor", 0);
        String string = preferences.getString("document", null);
        if (string != null) {
            return new JSONObject(string);
        }
        // No saved document yet: migrate the legacy text overlay settings.
        EncoderSettings encoderSettings = EncoderUtils.loadSettings(context);
        // Starts with no layers; a layer is added only when the legacy overlay text is non-empty.
        JSONArray layers = new JSONArray();
        if (encoderSettings.overlay.length() > 0) {
            String lines = encoderSettings.overlay;
            // Finds the length in chars of the longest line of the overlay text. For
            // "hello\nworld!" the lines are 5 and 6 chars long, so length ends at 6. lineSequence
            // splits on \n, \r\n and \r.
            Iterator it = SequencesKt.toList(StringsKt.lineSequence(lines)).iterator();
            if (!it.hasNext()) {
                throw new NoSuchElementException();
            }
            int length = ((String) it.next()).length();
            while (it.hasNext()) {
                int lineLength = ((String) it.next()).length();
                if (length < lineLength) {
                    length = lineLength;
                }
            }
            // Width is estimated at 0.65 of the font size per character plus 16 px of padding, and
            // capped at the canvas width. The product is truncated to int before the 16 is added.
            // With a longest line of 20 chars, font size 40 and canvas width 1920: 20*40*0.65 =
            // 520, plus 16 gives 536, and min(1920, 536) = 536.
            int width = Math.min(encoderSettings.width, (int) (length * encoderSettings.fontSize * 0.65d) + 16);
            double canvasHeight = encoderSettings.height;
            // Height is the line count times 1.3 times the font size, plus 8, capped at the canvas
            // height and then truncated. Two lines at font size 40 on a 1080 canvas give
            // 2*40*1.3+8 = 112.
            int height = (int) Math.min(canvasHeight, SequencesKt.toList(StringsKt.lineSequence(lines)).size() * encoderSettings.fontSize * 1.3d + 8);
            // The migrated layer has the fixed id "legacy-text" and is enabled. Its background is
            // the legacy box colour only when textBox is set, else "transparent". The legacy textX
            // and textY expressions are turned into coordinates by evaluatePosition, using the
            // width and height just computed. For example, "(w-tw)/2" with canvas 1920 and width
            // 536 gives x = 692.
            layers.put(new JSONObject().put("id", "legacy-text").put("name", "Existing text").put("type", "text").put("text", encoderSettings.overlay).put("fontSize", encoderSettings.fontSize).put("font", "sans-serif").put("bold", true).put("align", "left").put("color", encoderSettings.fontColor).put("background", encoderSettings.textBox ? encoderSettings.boxColor : "transparent").put("x", evaluatePosition(encoderSettings.width, width, encoderSettings.textX)).put("y", evaluatePosition(encoderSettings.height, height, encoderSettings.textY)).put("width", width).put("height", height).put("opacity", 1).put("rotation", 0).put("enabled", true));
        }
        // Version 1 is the only version validateDocument accepts. Revision 0 means the first
        // saveDocument writes a revision of at least the current time in milliseconds. The
        // migrated document is stored without going through validateDocument.
        JSONObject put = new JSONObject().put("version", 1).put("width", encoderSettings.width).put("height", encoderSettings.height).put("layers", layers).put("revision", 0);
        // commit() writes synchronously and returns false on failure. That failure is raised as
        // IllegalStateException, so a later call retries the migration. On success the same object
        // that was stored is returned.
        if (preferences.edit().putString("document", put.toString()).commit()) {
            return put;
        }
        throw new IllegalStateException("Overlay migration could not be saved");
    }

    /**
     * The incoming document's "fullFrame" is kept only when keepAuthoritativeFullFrame is true;
     * otherwise the stored document's value is carried over. Steps run in order: validation, then
     * checking that each uploaded file exists, then the load and the write. Any rejection happens
     * before storage is touched.
     */
    public final synchronized JSONObject saveDocument(Context context, JSONObject document, boolean keepAuthoritativeFullFrame) throws IOException, URISyntaxException, JSONException {
        // Throws IllegalArgumentException with a user-facing message on any rule break. A
        // URISyntaxException from the URI checks it does not wrap also escapes through the
        // declared throws.
        validateDocument(document);
        JSONArray array = document.getJSONArray("layers");
        int length = array.length();
        for (int index = 0; index < length; index++) {
            JSONObject item = array.getJSONObject(index);
            // collectLayerSources gathers the layer's source, its image slides and the media named
            // in widget fields. Only entries starting with "/overlay-assets/" (case-sensitive) are
            // checked; remote URLs pass. An entry with that prefix that fails the asset pattern
            // also resolves to null and is reported as missing.
            Iterator<String> it = collectLayerSources(item).iterator();
            while (it.hasNext()) {
                String next = it.next();
                if (StringsKt.startsWith(next, "/overlay-assets/", false) && resolveAssetFile(context, next) == null) {
                    // The layer number in the message is 1-based: index 2 is reported as "Layer
                    // 3".
                    throw new IllegalArgumentException("Layer " + (index + 1) + " \"" + array.getJSONObject(index).optString("name")
                            + "\": uploaded file " + next
                            + " is missing. Choose its replacement from this device's file library.");
                }
            }
        }
        // May itself migrate and store a first document when none exists yet. Calling it here is
        // fine because Java monitors are re-entrant and this thread already holds the lock.
        JSONObject loadDocument = loadDocument(context);
        // The toString round trip makes an independent copy, so the caller's object is not changed
        // by the two puts. A missing fullFrame reads as false through optBoolean. The revision is
        // max(now, stored+1), so it always rises even if the clock goes back. For example, stored
        // revision 1000500 and a clock reading 1000400 give 1000501.
        JSONObject put = new JSONObject(document.toString()).put("fullFrame", keepAuthoritativeFullFrame ? document.optBoolean("fullFrame") : loadDocument.optBoolean("fullFrame")).put("revision", Math.max(System.currentTimeMillis(), loadDocument.optLong("revision") + 1));
        // The write happens only after every check has passed. A failed commit leaves the earlier
        // document in place and is raised as IllegalStateException.
        if (context.getSharedPreferences("overlay-editor", 0).edit().putString("document", put.toString()).commit()) {
            return put;
        }
        throw new IllegalStateException("Overlays could not be saved");
    }

    /**
     * Refuses to delete a file that the program background or any layer still names. Otherwise it
     * deletes the file and then drops its display-name and folder keys. Matching is by exact
     * string, so the caller must pass the same "/overlay-assets/..." path that the document
     * stores.
     */
    public final synchronized JSONObject deleteAsset(Context context, String asset) throws JSONException {
        JSONObject loadDocument = loadDocument(context);
        JSONObject background = loadDocument.optJSONObject("programBackground");
        String backgroundSource = background != null ? background.optString("source") : null;
        // With no programBackground the value is null, which never equals a non-null asset path,
        // so the layer check runs. A background match falls through to the final throw, which uses
        // the same message as a layer match.
        if (!Intrinsics.areEqual(backgroundSource, asset)) {
            JSONArray array = loadDocument.getJSONArray("layers");
            // Walks every layer index from 0 up to the array length; an empty layer array skips
            // the loop.
            IntRange range = RangesKt.until(0, array.length());
            if (!range.isEmpty()) {
                IntIterator it = range.iterator();
                while (it.hasNext()) {
                    JSONObject item = array.getJSONObject(it.nextInt());
                    // The same source list that saveDocument checks is used here, so any place
                    // that keeps a file in use blocks its deletion.
                    if (collectLayerSources(item).contains(asset)) {
                        throw new IllegalArgumentException("Remove the file's layers and apply before deleting it");
                    }
                }
            }
            // Resolved only after the reference checks, so an unreferenced path that does not
            // match the pattern or names no file gets "Asset not found".
            File assetFile = resolveAssetFile(context, asset);
            if (assetFile == null) {
                throw new IllegalArgumentException("Asset not found");
            }
            if (!assetFile.delete()) {
                throw new IllegalStateException("File could not be deleted");
            }
            // The metadata keys are removed only after the file delete succeeds. They are keyed by
            // the bare file name, matching the keys that applyMediaAction and listAssets use.
            if (!context.getSharedPreferences("overlay-editor", 0).edit().remove("asset:" + assetFile.getName()).remove("asset-folder:" + assetFile.getName()).commit()) {
                throw new IllegalStateException("File metadata could not be removed");
            }
            return new JSONObject().put("success", true);
        }
        throw new IllegalArgumentException("Remove the file's layers and apply before deleting it");
    }

    /**
     * Dispatches on the request's "action" to one folder or file-metadata operation. All writes
     * are staged on one Editor and committed once at the end. Any exception thrown before that
     * commit, even after some puts in a "move" loop, leaves the stored preferences unchanged.
     */
    public final synchronized JSONObject applyMediaAction(Context context, JSONObject request) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("overlay-editor", 0);
        // The folder list is stored as a JSON array string; a missing key reads as "[]", an empty
        // list.
        JSONArray folderArray = new JSONArray(preferences.getString("asset-folders", "[]"));
        IntRange range = RangesKt.until(0, folderArray.length());
        ArrayList folderNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            folderNames.add(folderArray.getString(it.nextInt()));
        }
        // Mutable copy that the folder actions change before writing it back as a new JSON array.
        ArrayList list = new ArrayList(folderNames);
        SharedPreferences.Editor edit = preferences.edit();
        // getString throws JSONException when "action" is missing, before any case runs.
        String string = request.getString("action");
        if (string != null) {
            switch (string) {
                case "deleteFolder": {
                    // deleteFolder requires the folder to exist and to hold no asset. A file
                    // counts as an asset when its extension is a MIME_TYPES key, and it is in the
                    // folder when its "asset-folder:" value equals the folder name.
                    String folder = request.getString("folder");
                    if (!list.contains(folder)) {
                        throw new IllegalArgumentException("Folder not found");
                    }
                    File[] listFiles = getAssetDirectory(context).listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory;
                    // that is treated as an empty folder.
                    if (listFiles == null) {
                        listFiles = new File[0];
                    }
                    int length = listFiles.length;
                    int index = 0;
                    while (index < length) {
                        File file = listFiles[index];
                        if (((Map) MIME_TYPES).containsKey(FilesKt.getExtension(file)) && Intrinsics.areEqual(preferences.getString("asset-folder:" + file.getName(), ""), folder)) {
                            throw new IllegalArgumentException("Move files out of the folder before deleting it");
                        }
                        index++;
                    }
                    // Removes the first matching entry; the remaining order is kept.
                    list.remove(folder);
                    edit.putString("asset-folders", new JSONArray(list).toString());
                    break;
                }
                case "rename": {
                    String source = request.getString("source");
                    File assetFile = resolveAssetFile(context, source);
                    if (assetFile == null) {
                        throw new IllegalArgumentException("Asset not found");
                    }
                    String name = request.getString("name");
                    // The name is trimmed before it is checked, so "  Logo  " is stored as "Logo".
                    // A name made only of spaces trims to "" and fails the 1-character minimum.
                    String trimmedName = StringsKt.trim(name).toString();
                    if (!isValidFileName(trimmedName)) {
                        throw new IllegalArgumentException("Enter a file name up to 80 characters");
                    }
                    edit.putString("asset:" + assetFile.getName(), trimmedName);
                    break;
                }
                case "renameFolder": {
                    String folder = request.getString("folder");
                    String name = request.getString("name");
                    String newName = StringsKt.trim(name).toString();
                    // The old folder must exist. The new trimmed name must pass isValidFileName,
                    // must not be "*", and must not already be in the list. Renaming a folder to
                    // its own name therefore fails, because the list already contains it.
                    if (list.contains(folder) && isValidFileName(newName) && !newName.equals("*") && !list.contains(newName)) {
                        // Replaced in place, so the folder keeps its position in the stored order.
                        list.set(list.indexOf(folder), newName);
                        File[] listFiles = getAssetDirectory(context).listFiles();
                        if (listFiles == null) {
                            listFiles = new File[0];
                        }
                        // Collects the asset files, judged by MIME_TYPES extension, so that their
                        // folder keys can be moved to the new name.
                        ArrayList assetFiles = new ArrayList();
                        int length = listFiles.length;
                        for (int index = 0; index < length; index++) {
                            File file = listFiles[index];
                            if (((Map) MIME_TYPES).containsKey(FilesKt.getExtension(file))) {
                                assetFiles.add(file);
                            }
                        }
                        Iterator fileIterator = assetFiles.iterator();
                        while (fileIterator.hasNext()) {
                            File file = (File) fileIterator.next();
                            // Only files whose stored folder equals the old name are retagged.
                            // Files without a folder key read as "" and are left alone.
                            if (Intrinsics.areEqual(preferences.getString("asset-folder:" + file.getName(), ""), folder)) {
                                edit.putString("asset-folder:" + file.getName(), newName);
                            }
                        }
                        edit.putString("asset-folders", new JSONArray(list).toString());
                        break;
                    } else {
                        throw new IllegalArgumentException("Enter a unique folder name");
                    }
                }
                case "move": {
                    // optString gives "" when "folder" is absent. "" means no folder and is
                    // accepted without being in the folder list; any other name must already
                    // exist.
                    String folder = request.optString("folder");
                    if (folder.length() != 0 && !list.contains(folder)) {
                        throw new IllegalArgumentException("Folder not found");
                    }
                    JSONArray sources = request.getJSONArray("sources");
                    int count = sources.length();
                    // Between 1 and 256 sources are allowed: 0 or 257 entries are rejected before
                    // any file is looked at.
                    if (1 > count || count >= 257) {
                        throw new IllegalArgumentException("Select files to move");
                    }
                    int length = sources.length();
                    for (int index = 0; index < length; index++) {
                        String source = sources.getString(index);
                        File assetFile = resolveAssetFile(context, source);
                        if (assetFile == null) {
                            throw new IllegalArgumentException("Asset not found");
                        }
                        // Moving to no folder stores "" rather than removing the key; listAssets
                        // reads "" either way. Every source must resolve, or the whole request
                        // fails and none of the staged puts are committed.
                        edit.putString("asset-folder:" + assetFile.getName(), folder);
                    }
                    break;
                }
                case "createFolder": {
                    String name = request.getString("name");
                    // The trimmed name must be 1 to 80 chars with no control characters or
                    // slashes, must not be "*", and must be new. It is appended at the end of the
                    // list.
                    String folderName = StringsKt.trim(name).toString();
                    if (!isValidFileName(folderName) || folderName.equals("*") || list.contains(folderName)) {
                        throw new IllegalArgumentException("Enter a unique folder name (up to 80 characters)");
                    }
                    list.add(folderName);
                    edit.putString("asset-folders", new JSONArray(list).toString());
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported media operation");
            }
            // The single commit makes the whole action take effect at once. A false result is
            // raised as IllegalStateException.
            if (edit.commit()) {
                return new JSONObject().put("success", true);
            }
            throw new IllegalStateException("Media changes could not be saved");
        }
        throw new IllegalArgumentException("Unsupported media operation");
    }

    /**
     * The asset library: every stored file that the asset pattern admits, with the display name
     * and folder that uploads and media actions keep for it, and the folder names.
     */
    public final synchronized JSONObject listAssets(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("overlay-editor", 0);
        JSONArray assets = new JSONArray();
        File[] files = getAssetDirectory(context).listFiles();
        // A null listFiles result, from an I/O error, is treated as an empty library.
        for (File file : files == null ? new File[0] : files) {
            String source = "/overlay-assets/" + file.getName();
            // Rebuilds the public path and resolves it again. Only names that match the asset
            // pattern and are regular files are listed, so files with uppercase extensions or
            // other names are skipped.
            if (resolveAssetFile(context, source) == null) continue;
            // The display name defaults to the file name and the folder to "" when no metadata was
            // stored. Size is the file length in bytes from File.length().
            assets.put(new JSONObject().put("source", source).put("name", preferences.getString("asset:" + file.getName(), file.getName()))
                    .put("folder", preferences.getString("asset-folder:" + file.getName(), "")).put("type", MIME_TYPES.get(FilesKt.getExtension(file))).put("size", file.length()));
        }
        // Folders are returned in stored order, straight from the "asset-folders" preference.
        return new JSONObject().put("success", true).put("assets", assets).put("folders", new JSONArray(preferences.getString("asset-folders", "[]")));
    }

    /**
     * Not synchronized itself; the loadDocument call takes the lock and returns a fresh copy, so
     * the changes below never reach storage. Access counts as active only when
     * OverlayEntitlement.verifiedAt is positive, now is at or after it, and now is before
     * OverlayEntitlement.expiresAt.
     */
    public final JSONObject getLiveDocument(Context context) throws JSONException {
        JSONObject loadDocument = loadDocument(context);
        long currentTimeMillis = System.currentTimeMillis();
        boolean authorized = OverlayEntitlement.verifiedAt > 0L && currentTimeMillis >= OverlayEntitlement.verifiedAt
                && currentTimeMillis < OverlayEntitlement.expiresAt;
        // Outside the active period the program is shown full frame without layers.
        if (!authorized) {
            loadDocument.put("fullFrame", true);
            loadDocument.put("layers", new JSONArray());
            // Maps the revision r to -r-1, so 42 becomes -43 and 0 becomes -1. Since loadDocument
            // and saveDocument only write revisions of 0 or more, this replacement document always
            // has a negative revision and never equals a stored one.
            loadDocument.put("revision", -loadDocument.optLong("revision") - 1);
        }
        return loadDocument;
    }

    /**
     * Returns a list with the layer's "source" first; for a layer with no source this entry is "",
     * which matches no asset path. For image layers the "imageSlides" entries follow in array
     * order. Widget layers then add entries built from their sponsor logo, logo overrides,
     * announcements, specials and slide-source fields. deleteAsset and saveDocument both rely on
     * this list to find every file a layer uses.
     */
    public static ArrayList collectLayerSources(JSONObject layer) throws JSONException {
        // Slides are read only for type "image"; optJSONArray gives null when the key is missing
        // or not an array, and the range then has no elements.
        JSONArray slides = Intrinsics.areEqual(layer.optString("type"), "image") ? layer.optJSONArray("imageSlides") : null;
        List sources = CollectionsKt.listOf(layer.optString("source"));
        IntRange range = RangesKt.until(0, slides != null ? slides.length() : 0);
        ArrayList slideSources = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            int nextInt = it.nextInt();
            slideSources.add(slides.getString(nextInt));
        }
        ArrayList plus = (ArrayList) CollectionsKt.plus(sources, slideSources);
        List widgetSources;
        // Non-widget layers add nothing further.
        if (!Intrinsics.areEqual(layer.optString("type"), "widget")) {
            widgetSources = CollectionsKt.emptyList();
        } else {
            String sponsorLogo = layer.optString("widgetSponsorLogo");
            Sequence sponsorSeq = SequencesKt.sequenceOf(sponsorLogo);
            String recordLogos = layer.optString("widgetRecordLogos");
            // Builds a lazy sequence: the sponsor logo, then each line of record logos mapped by
            // ValueMapper(2), then announcements lines mapped by ValueMapper(3). Specials lines
            // follow, mapped by ValueMapper(4), and finally the raw slide-source lines. Missing
            // fields read as "".
            Sequence withRecordLogos = SequencesKt.plus(sponsorSeq, SequencesKt.map(StringsKt.lineSequence(recordLogos), new ValueMapper(2)));
            String announcements = layer.optString("widgetAnnouncements");
            Sequence withAnnouncements = SequencesKt.plus(withRecordLogos, SequencesKt.map(StringsKt.lineSequence(announcements), new ValueMapper(3)));
            String specials = layer.optString("widgetSpecials");
            Sequence withSpecials = SequencesKt.plus(withAnnouncements, SequencesKt.map(StringsKt.lineSequence(specials), new ValueMapper(4)));
            String slideSourceLines = layer.optString("widgetSlideSources");
            Sequence withSlides = SequencesKt.plus(withSpecials, StringsKt.lineSequence(slideSourceLines));
            // Every collected entry is mapped through TrimFunction2.TRIM and filtered by
            // NotEmptyPredicate.INSTANCE before toList runs the whole lazy chain.
            Sequence trimmed = SequencesKt.map(withSlides, TrimFunction2.TRIM);
            widgetSources = SequencesKt.toList(SequencesKt.filter(trimmed, NotEmptyPredicate.INSTANCE));
        }
        return (ArrayList) CollectionsKt.plus(plus, widgetSources);
    }

    // Accepts a number or expressions such as "(w-tw)/2" and "w-tw-10".
    public static final double evaluatePosition(int canvLength, int layerLength, String expression) {
        String replace = StringsKt.replace(StringsKt.replace(StringsKt.replace(expression, "(", "", false), ")", "", false), " ", "", false);
        Double parsed = StringsKt.toDoubleOrNull(replace);
        if (parsed != null) {
            return parsed.doubleValue();
        }
        if (replace.endsWith("/2")) {
            return (double) (canvLength - layerLength) / 2.0d;
        }
        Integer offset = StringsKt.toIntOrNull(StringsKt.substringAfterLast(replace, '-', replace));
        return (double) ((canvLength - layerLength) - (offset != null ? offset.intValue() : 0));
    }

    /**
     * Used for display names and folder names. Length is counted in UTF-16 chars and must be 1 to
     * 80. ISO control characters, '/' and '\\' are refused anywhere in the name.
     */
    public static final boolean isValidFileName(String name) {
        if (1 <= name.length() && name.length() < 81) {
            for (int index = 0; index < name.length(); index++) {
                char charAt = name.charAt(index);
                if (Character.isISOControl(charAt) || charAt == '/' || charAt == '\\') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each of x, y, width and height is required. getDouble throws JSONException when a key is
     * missing or not numeric. Each value must be finite and between 0 and 8192; the Math.abs test
     * fails for NaN and the infinities. Width and height must then be at least 1, and the
     * rectangle must fit on the canvas. For example, a canvas 1920 wide with x 1800 and width 200
     * reaches 2000, which is rejected.
     */
    public static final void validateTemplateRect(JSONObject document, JSONObject value) throws JSONException {
        for (String key : (List<String>) ArraysKt.asList(new String[]{"x", "y", "width", "height"})) {
            boolean valid = false;
            double number;
            if (Math.abs(value.getDouble(key)) <= Double.MAX_VALUE && 0.0d <= (number = value.getDouble(key)) && number <= 8192.0) {
                valid = true;
            }
            if (!valid) {
                throw new IllegalArgumentException("Invalid template " + key);
            }
        }
        if (!(value.getDouble("width") >= 1.0d) || !(value.getDouble("height") >= 1.0d) || !(value.getDouble("width") + value.getDouble("x") <= document.getInt("width")) || !(value.getDouble("height") + value.getDouble("y") <= document.getInt("height"))) {
            throw new IllegalArgumentException("Template area must fit on canvas");
        }
    }

    /**
     * The source must be 1 to 2048 characters. An uploaded image path is accepted by pattern
     * alone, without checking that the file exists; video extensions are not in this pattern.
     * Anything else must parse as a URI with scheme exactly "http" or "https", a non-null host and
     * no user info. A relative path such as "/overlay-assets/ab.mp4" has a null scheme and is
     * rejected, as is an https URL carrying user info.
     */
    public static void validateImageSlide(String source) {
        URI uri;
        if (1 > source.length() || source.length() >= 2049) {
            throw new IllegalArgumentException("Provide an image file or URL for every slide");
        }
        if (Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(png|jpe?g|gif|webp)").matcher(source).matches()) {
            return;
        }
        try {
            uri = new URI(source);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Use a valid HTTP(S) image URL for each slide", e);
        }
        if (ArraysKt.asList(new String[]{"http", "https"}).contains(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) {
            return;
        }
        throw new IllegalArgumentException("Slides must use uploaded images or HTTP(S) image URLs");
    }

    /**
     * Checks the canvas and top-level settings first, then each layer in order, then the total
     * count of heavy layers. Any failing rule throws IllegalArgumentException. Failures inside a
     * layer are rewrapped with a "Layer N "name": " prefix. URISyntaxException from the URI
     * constructions that are not inside a try propagates unchanged, without that prefix.
     */
    public static void validateDocument(JSONObject doc) throws IOException, URISyntaxException, JSONException {
        if (doc.getInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported overlay document version");
        }
        // Canvas width and height must each be 16 to 8192 inclusive; getInt throws JSONException
        // when either is missing.
        if (16 > doc.getInt("width") || doc.getInt("width") >= 8193 || 16 > doc.getInt("height") || doc.getInt("height") >= 8193) {
            throw new IllegalArgumentException("Invalid overlay canvas");
        }
        // When present, fullFrame must be a JSON boolean; the string "true" is rejected.
        if (doc.has("fullFrame") && !(doc.get("fullFrame") instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid full-frame switch");
        }
        if (doc.has("programBackground")) {
            JSONObject background = doc.getJSONObject("programBackground");
            String kind = background.getString("kind");
            if (!CollectionsKt.listOf(new String[]{"none", "solid", "linear", "radial", "stripes", "checker", "graphic"}).contains(kind)) {
                throw new IllegalArgumentException("Invalid program background style");
            }
            // The angle is checked for every background kind, not only gradients. A missing angle
            // defaults to 135, which passes; the range 0 to 360 includes both ends.
            double angle = background.optDouble("angle", 135.0d);
            if (!(0.0d <= angle) || !(angle <= 360.0d)) {
                throw new IllegalArgumentException("Invalid gradient angle");
            }
            Iterator it = CollectionsKt.listOf(new String[]{"color", "accent"}).iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Missing colours default to "#000000". A present colour must be exactly '#' and
                // six hex digits in either case, so "#FFF" and "red" fail.
                String color = background.optString(key, "#000000");
                if (!Pattern.compile("#[a-fA-F0-9]{6}").matcher(color).matches()) {
                    throw new IllegalArgumentException("Invalid program background " + key);
                }
            }
            // Only the "graphic" kind needs a source: an uploaded image path or an http(s) URL
            // with a host and no user info, 1 to 2048 chars long.
            if (Intrinsics.areEqual(kind, "graphic")) {
                String graphicSource = background.getString("source");
                if (1 > graphicSource.length() || graphicSource.length() >= 2049) {
                    throw new IllegalArgumentException("Choose a background graphic");
                }
                if (!Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(png|jpe?g|gif|webp)").matcher(graphicSource).matches()) {
                    URI uri = new URI(graphicSource);
                    if (!CollectionsKt.listOf(new String[]{"http", "https"}).contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                        throw new IllegalArgumentException("Use an uploaded image or an HTTP(S) image URL for the background");
                    }
                }
            }
        }
        // The template input area is optional; when present it must fit on the canvas by
        // validateTemplateRect's rules.
        JSONObject templateInput = doc.optJSONObject("templateInput");
        if (templateInput != null) {
            validateTemplateRect(doc, templateInput);
        }
        // The video input rectangle must be finite and have x and y of at least 0, width and
        // height of at least 1, and lie wholly inside the canvas. Since the canvas is at most 8192
        // wide and high, that also caps each value at 8192.
        if (doc.has("input")) {
            JSONObject input = doc.getJSONObject("input");
            for (String key : (List<String>) CollectionsKt.listOf(new String[]{"x", "y", "width", "height"})) {
                if (!(Math.abs(input.getDouble(key)) <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("Invalid video " + key);
                }
            }
            if (!(input.getDouble("x") >= 0.0d && input.getDouble("y") >= 0.0d && input.getDouble("width") >= 1.0d && input.getDouble("height") >= 1.0d && input.getDouble("x") + input.getDouble("width") <= doc.getInt("width") && input.getDouble("y") + input.getDouble("height") <= doc.getInt("height"))) {
                throw new IllegalArgumentException("Video input must fit inside the design canvas");
            }
        }
        // "layers" is required; more than 24 entries are rejected before any layer is examined.
        JSONArray layers = doc.getJSONArray("layers");
        if (layers.length() > 24) {
            throw new IllegalArgumentException("Use at most 24 layers");
        }
        // Holds the ids seen so far; add returns false on a repeat, which is how duplicates are
        // caught.
        Set ids = new HashSet();
        int length = layers.length();
        // Counts layers that need a video decoder or a web page.
        int mediaLayers = 0;
        for (int index = 0; index < length; index++) {
            JSONObject layer = layers.getJSONObject(index);
            try {
                String id = layer.getString("id");
                // An id must be 1 to 64 letters, digits, '_' or '-'. A bad form and a duplicate
                // both give the same message.
                if (!Pattern.compile("[a-zA-Z0-9_-]{1,64}").matcher(id).matches() || !ids.add(layer.getString("id"))) {
                    throw new IllegalArgumentException("Layer IDs must be unique");
                }
                String type = layer.getString("type");
                if (!CollectionsKt.listOf(new String[]{"text", "image", "video", "url", "widget"}).contains(type)) {
                    throw new IllegalArgumentException("Unsupported layer type");
                }
                // Defaults to "clock" for every layer type, but the value is only acted on for
                // widgets.
                String widgetKind = layer.optString("widgetKind", "clock");
                // Custom widgets and widgets saved with embed code or a URL render provider content.
                boolean isEmbedWidget = Intrinsics.areEqual(type, "widget") && (Intrinsics.areEqual(widgetKind, "custom") || (layer.has("widgetCode") && layer.optString("widgetCode").length() > 0) || layer.optString("widgetUrl").length() > 0);
                // Video and url layers each take one of the six allowed heavy slots. Widgets add
                // slots further down for video slides, specials video or a specials feed.
                if (CollectionsKt.listOf(new String[]{"video", "url"}).contains(type)) {
                    mediaLayers++;
                }
                // A per-layer template rectangle is optional and checked against the canvas like
                // the document-level one.
                JSONObject templateRect = layer.optJSONObject("templateRect");
                if (templateRect != null) {
                    validateTemplateRect(doc, templateRect);
                }
                // Missing style values take defaults (0 here, "#ffffff" for colours below), and
                // every default lies inside its own range, so absent keys pass.
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"borderWidth", "shadowBlur", "glowBlur"})) {
                    double value = layer.optDouble(key, 0.0d);
                    if (!(0.0d <= value) || !(value <= 100.0d)) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"shadowX", "shadowY"})) {
                    double value = layer.optDouble(key, 0.0d);
                    if (!(-100.0d <= value) || !(value <= 100.0d)) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"borderColor", "shadowColor", "glowColor", "strokeColor"})) {
                    String color = layer.optString(key, "#ffffff");
                    if (!Pattern.compile("#[a-fA-F0-9]{6}").matcher(color).matches()) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                double strokeWidth = layer.optDouble("strokeWidth", 0.0d);
                if (!(0.0d <= strokeWidth) || !(strokeWidth <= 20.0d)) {
                    throw new IllegalArgumentException("Invalid text stroke");
                }
                // A missing scroll direction reads as "none".
                if (!CollectionsKt.listOf(new String[]{"none", "left", "right", "up", "down"}).contains(layer.optString("scrollDirection", "none"))) {
                    throw new IllegalArgumentException("Invalid scroll direction");
                }
                // Scroll speed defaults to 60 and must be 5 to 500 inclusive.
                double scrollSpeed = layer.optDouble("scrollSpeed", 60.0d);
                if (!(5.0d <= scrollSpeed) || !(scrollSpeed <= 500.0d)) {
                    throw new IllegalArgumentException("Invalid scroll speed");
                }
                // contentX and contentY default to 50 and must be 0 to 100.
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"contentX", "contentY"})) {
                    double value = layer.optDouble(key, 50.0d);
                    if (!(0.0d <= value) || !(value <= 100.0d)) {
                        throw new IllegalArgumentException("Invalid content position");
                    }
                }
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"contentOffsetX", "contentOffsetY"})) {
                    double value = layer.optDouble(key, 0.0d);
                    if (!(-8192.0d <= value) || !(value <= 8192.0d)) {
                        throw new IllegalArgumentException("Invalid content offset");
                    }
                }
                // Zoom defaults to 100 and must be 100 to 500, so zooming below 100 is not
                // allowed.
                double contentZoom = layer.optDouble("contentZoom", 100.0d);
                if (!(100.0d <= contentZoom) || !(contentZoom <= 500.0d)) {
                    throw new IllegalArgumentException("Invalid content zoom");
                }
                // x and y are required and must be finite and within ±8192. Unlike the video
                // input, a layer may extend past the canvas edges.
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"x", "y"})) {
                    if (!(Math.abs(layer.getDouble(key)) <= Double.MAX_VALUE) || -8192.0d > layer.getDouble(key) || layer.getDouble(key) > 8192.0d) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                // Width and height are required, finite, and 1 to 8192.
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"width", "height"})) {
                    if (!(Math.abs(layer.getDouble(key)) <= Double.MAX_VALUE) || 1.0d > layer.getDouble(key) || layer.getDouble(key) > 8192.0d) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                // Opacity has no default: getDouble throws JSONException when it is missing, and
                // that error is reported with the layer prefix.
                double opacity = layer.getDouble("opacity");
                if (!(0.0d <= opacity) || !(opacity <= 1.0d)) {
                    throw new IllegalArgumentException("Invalid opacity");
                }
                double rotation = layer.optDouble("rotation", 0.0d);
                if (!(-360.0d <= rotation) || !(rotation <= 360.0d)) {
                    throw new IllegalArgumentException("Invalid rotation");
                }
                // Each side may crop 0 to 99 percent, and the two sides on each axis must together
                // stay under 100. For example, cropLeft 60 with cropRight 40 makes 100 and is
                // rejected; 60 with 39 passes.
                for (String side : (List<String>) CollectionsKt.listOf(new String[]{"Left", "Top", "Right", "Bottom"})) {
                    double crop = layer.optDouble("crop" + side, 0.0d);
                    if (!(0.0d <= crop) || !(crop <= 99.0d)) {
                        throw new IllegalArgumentException("Invalid crop " + side);
                    }
                }
                if (!(layer.optDouble("cropLeft", 0.0d) + layer.optDouble("cropRight", 0.0d) < 100.0d) || !(layer.optDouble("cropTop", 0.0d) + layer.optDouble("cropBottom", 0.0d) < 100.0d)) {
                    throw new IllegalArgumentException("Crop must leave a visible area");
                }
                // A present chroma switch must be a JSON boolean. The key colour defaults to
                // "#00ff00" and the tolerance to 10.
                if (layer.has("chromaEnabled") && !(layer.get("chromaEnabled") instanceof Boolean)) {
                    throw new IllegalArgumentException("Invalid chroma key switch");
                }
                String chromaColor = layer.optString("chromaColor", "#00ff00");
                if (!Pattern.compile("#[a-fA-F0-9]{6}").matcher(chromaColor).matches()) {
                    throw new IllegalArgumentException("Invalid chroma key color");
                }
                double chromaTolerance = layer.optDouble("chromaTolerance", 10.0d);
                if (!(0.0d <= chromaTolerance) || !(chromaTolerance <= 100.0d)) {
                    throw new IllegalArgumentException("Invalid chroma key tolerance");
                }
                if (layer.has("audioEnabled") && !(layer.get("audioEnabled") instanceof Boolean)) {
                    throw new IllegalArgumentException("Invalid video audio switch");
                }
                double volume = layer.optDouble("volume", 100.0d);
                if (!(0.0d <= volume) || !(volume <= 100.0d)) {
                    throw new IllegalArgumentException("Invalid video audio volume");
                }
                // Audio may be switched on only for a video layer whose source is an uploaded mp4
                // or webm path. A remote video URL with audio enabled is rejected.
                if (layer.optBoolean("audioEnabled", false) && (!Intrinsics.areEqual(type, "video") || !Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(mp4|webm)").matcher(layer.optString("source")).matches())) {
                    throw new IllegalArgumentException("Audio is supported for uploaded video files only. Upload the video, then enable its audio.");
                }
                // "enabled" is required: get throws JSONException when it is missing, and a
                // non-boolean value is rejected here.
                if (!(layer.get("enabled") instanceof Boolean)) {
                    throw new IllegalArgumentException("Layer visibility must be true or false");
                }
                if (layer.optString("name").length() > 80) {
                    throw new IllegalArgumentException("Layer name is too long");
                }
                // Fit defaults to "contain". The tile check reads "fit" with an empty default, so
                // a layer without a fit key never trips it.
                if (!CollectionsKt.listOf(new String[]{"contain", "cover", "fill", "tile"}).contains(layer.optString("fit", "contain"))) {
                    throw new IllegalArgumentException("Invalid media fit");
                }
                if (Intrinsics.areEqual(layer.optString("fit"), "tile") && !Intrinsics.areEqual(type, "image")) {
                    throw new IllegalArgumentException("Tile is supported for graphics only");
                }
                // Image layers alone carry slideshow settings: a hold of 1 to 3600 seconds, a
                // transition of 0.1 to 5 seconds, and a transition name from the list.
                if (Intrinsics.areEqual(type, "image")) {
                    if (layer.has("slideshowEnabled") && !(layer.get("slideshowEnabled") instanceof Boolean)) {
                        throw new IllegalArgumentException("Invalid slideshow switch");
                    }
                    double slideshowSeconds = layer.optDouble("slideshowSeconds", 5.0d);
                    if (!(1.0d <= slideshowSeconds) || !(slideshowSeconds <= 3600.0d)) {
                        throw new IllegalArgumentException("Slideshow hold time must be 1 to 3600 seconds");
                    }
                    double transitionSeconds = layer.optDouble("slideshowTransitionSeconds", 0.7d);
                    if (!(0.1d <= transitionSeconds) || !(transitionSeconds <= 5.0d)) {
                        throw new IllegalArgumentException("Slideshow transition must be 0.1 to 5 seconds");
                    }
                    if (!CollectionsKt.listOf(new String[]{"cut", "fade", "slide-left", "slide-right", "slide-up", "slide-down", "zoom"}).contains(layer.optString("slideshowTransition", "fade"))) {
                        throw new IllegalArgumentException("Invalid slideshow transition");
                    }
                    if (layer.has("imageSlides")) {
                        JSONArray imageSlides = layer.getJSONArray("imageSlides");
                        // Up to 9 extra slides are allowed; the layer's own source counts as the
                        // tenth image, as the message says.
                        if (imageSlides.length() > 9) {
                            throw new IllegalArgumentException("Use at most 10 images per slideshow, including the first image");
                        }
                        int slideCount = imageSlides.length();
                        for (int slide = 0; slide < slideCount; slide++) {
                            validateImageSlide(imageSlides.getString(slide));
                        }
                    }
                    // With the slideshow on, the main source must also be an uploaded image or an
                    // http(s) URL; an uploaded video path is refused here.
                    if (layer.optBoolean("slideshowEnabled")) {
                        validateImageSlide(layer.getString("source"));
                    }
                }
                // bold and loop are optional, but when present they must be JSON booleans.
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"bold", "loop"})) {
                    if (layer.has(key) && !(layer.get(key) instanceof Boolean)) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                }
                // Text and widget layers both need "text" (up to 4000 chars), "fontSize" (8 to
                // 400), "color" and "background". These use getString and getDouble, so a missing
                // key throws JSONException. Both colours must pass EncoderUtils.isValidColor.
                if (CollectionsKt.listOf(new String[]{"text", "widget"}).contains(type)) {
                    if (layer.getString("text").length() > 4000) {
                        throw new IllegalArgumentException("Text is too long");
                    }
                    double fontSize = layer.getDouble("fontSize");
                    if (!(8.0d <= fontSize) || !(fontSize <= 400.0d)) {
                        throw new IllegalArgumentException("Invalid font size");
                    }
                    String color = layer.getString("color");
                    if (!EncoderUtils.isValidColor(color)) {
                        throw new IllegalArgumentException("Invalid text color");
                    }
                    String textBackground = layer.getString("background");
                    if (!EncoderUtils.isValidColor(textBackground)) {
                        throw new IllegalArgumentException("Invalid text color");
                    }
                    if (!CollectionsKt.listOf(new String[]{"sans-serif", "serif", "monospace", "Roboto", "Open Sans", "Lato", "Oswald", "Montserrat", "Bebas Neue"}).contains(layer.optString("font", "sans-serif"))) {
                        throw new IllegalArgumentException("Unsupported font");
                    }
                    if (!CollectionsKt.listOf(new String[]{"left", "center", "right"}).contains(layer.optString("align", "left"))) {
                        throw new IllegalArgumentException("Invalid text alignment");
                    }
                }
                // widgetKind is the value read earlier, defaulting to "clock"; it must be one of
                // the listed kinds.
                if (Intrinsics.areEqual(type, "widget")) {
                    if (!CollectionsKt.listOf(new String[]{"clock", "date", "dateTime", "countdown", "weather", "radar", "news", "stocks", "sports", "sponsor", "announcements", "slideshow", "specials", "custom"}).contains(widgetKind)) {
                        throw new IllegalArgumentException("Unsupported widget");
                    }
                    // A blank sponsor logo is skipped; a non-blank one must be an uploaded image
                    // path or an http(s) URL.
                    String sponsorLogo = layer.optString("widgetSponsorLogo");
                    if (StringsKt.isBlank(sponsorLogo)) {
                        sponsorLogo = null;
                    }
                    if (sponsorLogo != null) {
                        validateImageSlide(sponsorLogo);
                    }
                    // For the slideshow widget, slide lines are mapped by TrimFunction.INSTANCE
                    // and filtered by IsNotEmptyFunction.IS_NOT_EMPTY, and 1 to 10 entries must
                    // remain. Uploaded mp4 and webm paths pass as they are; every other entry must
                    // satisfy validateImageSlide.
                    if (Intrinsics.areEqual(widgetKind, "slideshow")) {
                        String slideSourceLines = layer.optString("widgetSlideSources");
                        List slideSources = SequencesKt.toList(SequencesKt.filter(SequencesKt.map(StringsKt.lineSequence(slideSourceLines), TrimFunction.INSTANCE), IsNotEmptyFunction.IS_NOT_EMPTY));
                        if (1 > slideSources.size() || slideSources.size() >= 11) {
                            throw new IllegalArgumentException("Choose one to ten slideshow files");
                        }
                        for (String slideSource : (List<String>) slideSources) {
                            if (!Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(mp4|webm)").matcher(slideSource).matches()) {
                                validateImageSlide(slideSource);
                            }
                        }
                        // Any video among the slides takes one decoder slot.
                        if (!slideSources.isEmpty()) {
                            for (String slideSource : (List<String>) slideSources) {
                                // The match ignores case and allows a trailing query or fragment,
                                // so a URL path ending in ".MP4?x=1" counts as video as well as
                                // uploaded clips. The break means several videos still take only
                                // one slot.
                                if (Pattern.compile("(?i).*\\.(mp4|webm)([?#].*)?").matcher(slideSource).matches()) {
                                    mediaLayers++;
                                    break;
                                }
                            }
                        }
                        // Loop and shuffle flags, when present, must be JSON booleans.
                        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"widgetSlideLoop", "widgetSlideShuffle"})) {
                            if (layer.has(key) && !(layer.get(key) instanceof Boolean)) {
                                throw new IllegalArgumentException("Invalid slideshow " + key);
                            }
                        }
                        // A hold of 1 to 3600 seconds, a transition of 0.1 to 5 seconds, a listed
                        // transition name and a fit of contain, cover or fill are all required.
                        // Any failure gives the same message.
                        double slideSeconds = layer.optDouble("widgetSlideSeconds", 5.0d);
                        if (!(1.0d <= slideSeconds) || !(slideSeconds <= 3600.0d)) {
                            throw new IllegalArgumentException("Invalid slideshow settings");
                        }
                        double slideTransitionSeconds = layer.optDouble("widgetSlideTransitionSeconds", 0.7d);
                        if (!(0.1d <= slideTransitionSeconds) || !(slideTransitionSeconds <= 5.0d) || !CollectionsKt.listOf(new String[]{"cut", "fade", "slide-left", "slide-right", "slide-up", "slide-down", "zoom"}).contains(layer.optString("widgetSlideTransition", "fade")) || !CollectionsKt.listOf(new String[]{"contain", "cover", "fill"}).contains(layer.optString("widgetSlideFit", "contain"))) {
                            throw new IllegalArgumentException("Invalid slideshow settings");
                        }
                    }
                    // Entries come from "widgetSpecials" or "widgetAnnouncements" depending on the
                    // kind. Only specials read a feed URL; for announcements feedUrl is "", so
                    // they need at least one non-blank entry. Entries longer than 4000 chars go to
                    // the same error as a bad count.
                    if (Intrinsics.areEqual(widgetKind, "announcements") || Intrinsics.areEqual(widgetKind, "specials")) {
                        String entries = layer.optString(Intrinsics.areEqual(widgetKind, "specials") ? "widgetSpecials" : "widgetAnnouncements");
                        String feedUrl = Intrinsics.areEqual(widgetKind, "specials") ? layer.optString("widgetSpecialsUrl") : "";
                        // Counts non-blank lines. More than 20 entries fails, and so does having
                        // both blank entries and a blank feed URL. Specials with a feed URL may
                        // have no entries at all.
                        if (entries.length() <= 4000) {
                            int entryCount = 0;
                            Iterator lineIterator = StringsKt.lineSequence(entries).iterator();
                            while (lineIterator.hasNext()) {
                                if (!StringsKt.isBlank((String) lineIterator.next())) {
                                    entryCount++;
                                    if (entryCount < 0) {
                                        throw new ArithmeticException("Count overflow has happened.");
                                    }
                                }
                            }
                            if (entryCount > 20 || (StringsKt.isBlank(entries) && StringsKt.isBlank(feedUrl))) {
                                throw new IllegalArgumentException("Enter one to twenty announcements");
                            }
                            // The logo-override text is capped at 8000 chars before any of its
                            // lines is parsed.
                            if (layer.optString("widgetRecordLogos").length() > 8000) {
                                throw new IllegalArgumentException("Too many logo overrides");
                            }
                            // Logo overrides are "name | image URL" lines.
                            Iterator logoIterator = SequencesKt.filter(StringsKt.lineSequence(layer.optString("widgetRecordLogos")), new ValueMapper(0)).iterator();
                            while (logoIterator.hasNext()) {
                                // Each kept line needs a '|' with non-blank text before the first
                                // one. The trimmed text after the first '|' must be an uploaded
                                // image or an http(s) URL. For "Lions | /overlay-assets/ab12.png"
                                // the name is "Lions " and the image "/overlay-assets/ab12.png".
                                String logoLine = (String) logoIterator.next();
                                if (StringsKt.isBlank(StringsKt.substringBefore(logoLine, '|', logoLine)) || !StringsKt.contains(logoLine, '|', false)) {
                                    throw new IllegalArgumentException("Use name | image URL for a logo override");
                                }
                                validateImageSlide(StringsKt.trim(StringsKt.substringAfter(logoLine, '|', logoLine)).toString());
                            }
                            // The third "|" field of an entry is its media.
                            Iterator entryIterator = SequencesKt.filter(StringsKt.lineSequence(entries), new ValueMapper(0)).iterator();
                            while (entryIterator.hasNext()) {
                                String entry = (String) entryIterator.next();
                                // Splits on every '|' and takes the third field, or "" when there
                                // are fewer than three. For "Burger | 9.99 |
                                // /overlay-assets/ff.mp4" the media is "/overlay-assets/ff.mp4".
                                // That uploaded video is allowed for specials but fails
                                // validateImageSlide for announcements.
                                String mediaField = (String) CollectionsKt.getOrNull(StringsKt.split(entry, new char[]{'|'}, false, 0), 2);
                                String entryMedia = mediaField != null ? StringsKt.trim(mediaField).toString() : null;
                                if (entryMedia == null) {
                                    entryMedia = "";
                                }
                                if (entryMedia.length() > 0) {
                                    if (Intrinsics.areEqual(widgetKind, "specials")) {
                                        if (!Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(mp4|webm)").matcher(entryMedia).matches()) {
                                            validateImageSlide(entryMedia);
                                        }
                                    } else {
                                        validateImageSlide(entryMedia);
                                    }
                                }
                            }
                            // Specials may hold at most one video, judged by the same
                            // case-insensitive extension match used for slideshows. The layer
                            // takes one heavy slot when it has a video or, failing that, a feed
                            // URL, never two.
                            if (Intrinsics.areEqual(widgetKind, "specials")) {
                                Iterator mediaIterator = SequencesKt.map(StringsKt.lineSequence(entries), new ValueMapper(1)).iterator();
                                int videoCount = 0;
                                while (mediaIterator.hasNext()) {
                                    String specialsMedia = (String) mediaIterator.next();
                                    if (Pattern.compile("(?i).*\\.(mp4|webm)([?#].*)?").matcher(specialsMedia).matches()) {
                                        videoCount++;
                                        if (videoCount < 0) {
                                            throw new ArithmeticException("Count overflow has happened.");
                                        }
                                    }
                                }
                                if (videoCount > 1) {
                                    throw new IllegalArgumentException("Use at most one video in specials");
                                }
                                if (videoCount > 0) {
                                    mediaLayers++;
                                } else if (feedUrl.length() > 0) {
                                    mediaLayers++;
                                }
                                // The refresh interval defaults to 15 minutes and must be 1 to
                                // 1440.
                                int specialsMinutes = layer.optInt("widgetSpecialsMinutes", 15);
                                if (1 > specialsMinutes || specialsMinutes >= 1441) {
                                    throw new IllegalArgumentException("Invalid specials refresh interval");
                                }
                                // A non-empty feed URL must be at most 2048 chars and an http(s)
                                // URL with a host and no user info. Here URISyntaxException is
                                // turned into IllegalArgumentException, so it gets the layer
                                // prefix.
                                if (feedUrl.length() > 0) {
                                    if (feedUrl.length() > 2048) {
                                        throw new IllegalArgumentException("POS feed URL is too long");
                                    }
                                    try {
                                        URI feedUri = new URI(feedUrl);
                                        if (!CollectionsKt.listOf(new String[]{"http", "https"}).contains(feedUri.getScheme()) || feedUri.getHost() == null || feedUri.getUserInfo() != null) {
                                            throw new IllegalArgumentException("Use an HTTP(S) POS feed URL");
                                        }
                                    } catch (URISyntaxException e) {
                                        throw new IllegalArgumentException("Invalid POS feed URL", e);
                                    }
                                }
                            }
                        } else {
                            throw new IllegalArgumentException("Enter one to twenty announcements");
                        }
                    }
                    // Latitude and longitude are checked for every widget kind and default to 0,
                    // which passes.
                    double latitude = layer.optDouble("latitude", 0.0d);
                    if (!(-90.0d <= latitude) || !(latitude <= 90.0d)) {
                        throw new IllegalArgumentException("Invalid weather location");
                    }
                    double longitude = layer.optDouble("longitude", 0.0d);
                    if (!(-180.0d <= longitude) || !(longitude <= 180.0d)) {
                        throw new IllegalArgumentException("Invalid weather location");
                    }
                    // Radar only: zoom 3 to 7, opacity 0 to 100 and a frame time of 0.5 to 5
                    // seconds, all inclusive.
                    if (Intrinsics.areEqual(widgetKind, "radar")) {
                        double radarZoom = layer.optDouble("widgetRadarZoom", 5.0d);
                        if (!(3.0d <= radarZoom) || !(radarZoom <= 7.0d)) {
                            throw new IllegalArgumentException("Invalid radar settings");
                        }
                        double radarOpacity = layer.optDouble("widgetRadarOpacity", 75.0d);
                        if (!(0.0d <= radarOpacity) || !(radarOpacity <= 100.0d)) {
                            throw new IllegalArgumentException("Invalid radar settings");
                        }
                        double radarFrameSeconds = layer.optDouble("widgetRadarFrameSeconds", 1.0d);
                        if (!(0.5d <= radarFrameSeconds) || !(radarFrameSeconds <= 5.0d)) {
                            throw new IllegalArgumentException("Invalid radar settings");
                        }
                    }
                    // Feed widgets that are not embeds get FeedLoaderKt.validateWidget, an item
                    // limit of 1 to 30 and a refresh interval. The interval minimum is 10 minutes
                    // for weather and 15 otherwise, with 1440 as the maximum. For example, 12
                    // minutes passes for weather but fails for news.
                    if (!isEmbedWidget && FeedLoaderKt.supportedWidgetKinds().contains(widgetKind)) {
                        FeedLoaderKt.validateWidget(layer);
                        int limit = layer.optInt("widgetLimit", 4);
                        if (1 <= limit && limit < 31) {
                            int feedMinutes = layer.optInt("widgetMinutes", 30);
                            if (!((Intrinsics.areEqual(widgetKind, "weather") ? 10 : 15) <= feedMinutes && feedMinutes < 1441)) {
                                throw new IllegalArgumentException("Invalid feed limits");
                            }
                        } else {
                            throw new IllegalArgumentException("Invalid feed limits");
                        }
                    }
                    if (layer.optString("widgetTitleText").length() > 120 || layer.optString("widgetDone").length() > 120) {
                        throw new IllegalArgumentException("Invalid widget formatting");
                    }
                    int padding = layer.optInt("widgetPadding", 8);
                    // Padding must be 0 to 100. widgetHour reads "" when missing, which is one of
                    // the three allowed values.
                    if (padding < 0 || padding >= 101 || !CollectionsKt.listOf(new String[]{"lines", "strip", "column"}).contains(layer.optString("widgetLayout", "lines")) || !CollectionsKt.listOf(new String[]{"full", "long", "medium", "short", "iso"}).contains(layer.optString("widgetDate", "full")) || !CollectionsKt.listOf(new String[]{"", "12", "24"}).contains(layer.optString("widgetHour"))) {
                        throw new IllegalArgumentException("Invalid widget formatting");
                    }
                    // Each presentation choice defaults to its first listed value, so only present
                    // keys with unlisted values fail.
                    if (!CollectionsKt.listOf(new String[]{"classic", "cards", "hero", "ticker"}).contains(layer.optString("widgetDesign", "classic")) || !CollectionsKt.listOf(new String[]{"text", "digital", "flip", "analog", "world"}).contains(layer.optString("widgetClockFace", "text")) || !CollectionsKt.listOf(new String[]{"cards", "list", "table"}).contains(layer.optString("widgetMarketLayout", "cards")) || !CollectionsKt.listOf(new String[]{"text", "tiles", "ring", "bar", "flip"}).contains(layer.optString("widgetCountdownFace", "text")) || !CollectionsKt.listOf(new String[]{"cards", "ribbon", "split", "stack"}).contains(layer.optString("widgetSportsLayout", "cards")) || !CollectionsKt.listOf(new String[]{"flat", "gradient", "glass", "outline"}).contains(layer.optString("widgetSurface", "flat")) || !CollectionsKt.listOf(new String[]{"list", "cards", "chart", "ribbon"}).contains(layer.optString("widgetForecastStyle", "list")) || !CollectionsKt.listOf(new String[]{"loop", "bounce", "pages"}).contains(layer.optString("widgetScrollMode", "loop"))) {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                    double scrollPause = layer.optDouble("widgetScrollPause", 2.0d);
                    if (!(0.0d <= scrollPause) || !(scrollPause <= 30.0d) || !CollectionsKt.listOf(new String[]{"none", "fade", "zoom", "bounce", "pulse", "slide"}).contains(layer.optString("widgetAnimation", "none"))) {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                    double animationSeconds = layer.optDouble("widgetAnimationSeconds", 6.0d);
                    if (!(1.0d <= animationSeconds) || !(animationSeconds <= 60.0d) || !CollectionsKt.listOf(new String[]{"free", "strip", "stack"}).contains(layer.optString("widgetWeatherFlow", "free"))) {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                    int columns = layer.optInt("widgetColumns", 1);
                    if (1 > columns || columns >= 5) {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                    int radius = layer.optInt("widgetRadius", 0);
                    if (radius < 0 || radius >= 101) {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                    // The nested checks cover background opacity 0 to 100, sponsor size 20 to 100,
                    // the listed enums, decimals of 0, 2 or 4, and text length caps. The two outer
                    // failures at the end both report "Invalid widget presentation".
                    int backgroundOpacity = layer.optInt("widgetBackgroundOpacity", 100);
                    if (backgroundOpacity >= 0 && backgroundOpacity < 101) {
                        int sponsorSize = layer.optInt("widgetSponsorSize", 38);
                        if (20 <= sponsorSize && sponsorSize < 101 && CollectionsKt.listOf(new String[]{"top", "bottom"}).contains(layer.optString("widgetDatePosition", "bottom")) && CollectionsKt.listOf(new Integer[]{0, 2, 4}).contains(layer.optInt("widgetDecimals", 2)) && CollectionsKt.listOf(new String[]{"units", "clock", "words"}).contains(layer.optString("widgetCountdownFormat", "units")) && CollectionsKt.listOf(new String[]{"free", "paid"}).contains(layer.optString("widgetNewsPlan", "free")) && layer.optString("widgetLocationLabel").length() <= 120 && layer.optString("widgetTeamFilter").length() <= 120 && layer.optString("widgetSponsorLabel").length() <= 80) {
                            // Widget colours are optional; when present each must be '#' plus six
                            // hex digits.
                            for (String colorKey : (List<String>) CollectionsKt.listOf(new String[]{"widgetAccentColor", "widgetGainColor", "widgetLossColor", "widgetSponsorColor"})) {
                                if (layer.has(colorKey)) {
                                    String widgetColor = layer.getString(colorKey);
                                    if (!Pattern.compile("#[0-9a-fA-F]{6}").matcher(widgetColor).matches()) {
                                        throw new IllegalArgumentException("Invalid widget color");
                                    }
                                }
                            }
                            // Each listed display switch is optional, but when present it must be
                            // a JSON boolean.
                            for (String switchKey : (List<String>) CollectionsKt.listOf(new String[]{"widgetFitArea", "widgetAttribution", "widgetForecastDetails", "widgetShowDateTime", "widgetCountdownDays", "widgetCountdownSeconds", "widgetWeatherIcon", "widgetWeatherCondition", "widgetWeatherFeels", "widgetWeatherHumidity", "widgetWeatherWind", "widgetWeatherPressure", "widgetStockName", "widgetStockChange", "widgetStockPercent", "widgetStockVolume", "widgetStockCurrency", "widgetSportsLeague", "widgetSportsStatus", "widgetSportsLogos", "widgetSportsColors", "widgetNewsSource", "widgetNewsDescription", "widgetNewsTime", "widgetShowSponsor", "widgetRadarAnimate"})) {
                                if (layer.has(switchKey) && !(layer.get(switchKey) instanceof Boolean)) {
                                    throw new IllegalArgumentException("Invalid widget switch");
                                }
                            }
                            if (Intrinsics.areEqual(layer.optString("widgetClockFace"), "world")) {
                                // The zone list defaults to "UTC" and is split on commas and
                                // trimmed. Split always yields at least one part, so an empty
                                // value becomes [""], which then fails the zone lookup.
                                // "America/Chicago, Asia/Tokyo" gives two zones; up to six are
                                // allowed.
                                Iterable zoneParts = StringsKt.split(layer.optString("widgetClockZones", "UTC"), new char[]{','}, false, 0);
                                ArrayList zones = new ArrayList(CollectionsKt.collectionSizeOrDefault(zoneParts, 10));
                                Iterator zoneIterator = zoneParts.iterator();
                                while (zoneIterator.hasNext()) {
                                    zones.add(StringsKt.trim((String) zoneIterator.next()).toString());
                                }
                                if (1 > zones.size() || zones.size() >= 7) {
                                    throw new IllegalArgumentException("Invalid world clock zones");
                                }
                                if (!zones.isEmpty()) {
                                    for (Object zone : zones) {
                                        if (!ZoneId.getAvailableZoneIds().contains((String) zone)) {
                                            throw new IllegalArgumentException("Invalid world clock zones");
                                        }
                                    }
                                }
                            }
                            // Hourly counts must be 6, 12, 24 or 48 (default 12) and daily counts
                            // 3, 5 or 8 (default 5).
                            if (!CollectionsKt.listOf(new Integer[]{6, 12, 24, 48}).contains(layer.optInt("widgetHourlyCount", 12)) || !CollectionsKt.listOf(new Integer[]{3, 5, 8}).contains(layer.optInt("widgetDailyCount", 5))) {
                                throw new IllegalArgumentException("Invalid forecast length");
                            }
                            if (layer.has("widgetWeatherBlocks")) {
                                JSONArray weatherBlocks = layer.getJSONArray("widgetWeatherBlocks");
                                // There can be no more blocks than FeedParser.WEATHER_FIELDS
                                // entries. Each kind must be a member and may appear only once;
                                // the LinkedHashSet add returns false on a repeat.
                                if (weatherBlocks.length() > FeedParser.WEATHER_FIELDS.size()) {
                                    throw new IllegalArgumentException("Too many weather blocks");
                                }
                                Set blockKinds = new LinkedHashSet();
                                int blockCount = weatherBlocks.length();
                                for (int block = 0; block < blockCount; block++) {
                                    JSONObject weatherBlock = weatherBlocks.getJSONObject(block);
                                    String blockKind = weatherBlock.getString("kind");
                                    if (FeedParser.WEATHER_FIELDS.contains(blockKind)) {
                                        if (blockKinds.add(blockKind)) {
                                            // Block positions are percentages from 0 to 100.
                                            // Optional width and height must be 5 to 100, and an
                                            // optional showTitle must be a boolean. A bad kind,
                                            // duplicate or position all report "Invalid weather
                                            // block".
                                            double blockX = weatherBlock.getDouble("x");
                                            if (0.0d <= blockX && blockX <= 100.0d) {
                                                double blockY = weatherBlock.getDouble("y");
                                                if (0.0d <= blockY && blockY <= 100.0d) {
                                                    if (weatherBlock.has("width")) {
                                                        double blockWidth = weatherBlock.getDouble("width");
                                                        if (!(5.0d <= blockWidth) || !(blockWidth <= 100.0d)) {
                                                            throw new IllegalArgumentException("Invalid weather block width");
                                                        }
                                                    }
                                                    if (weatherBlock.has("height")) {
                                                        double blockHeight = weatherBlock.getDouble("height");
                                                        if (!(5.0d <= blockHeight) || !(blockHeight <= 100.0d)) {
                                                            throw new IllegalArgumentException("Invalid weather block height");
                                                        }
                                                    }
                                                    if (weatherBlock.has("showTitle") && !(weatherBlock.get("showTitle") instanceof Boolean)) {
                                                        throw new IllegalArgumentException("Invalid weather block heading switch");
                                                    }
                                                } else {
                                                    throw new IllegalArgumentException("Invalid weather block");
                                                }
                                            } else {
                                                throw new IllegalArgumentException("Invalid weather block");
                                            }
                                        } else {
                                            throw new IllegalArgumentException("Invalid weather block");
                                        }
                                    } else {
                                        throw new IllegalArgumentException("Invalid weather block");
                                    }
                                }
                            }
                            // Without an explicit mode, a layer whose background is "transparent"
                            // (or missing) defaults to transparent, and any other background to
                            // solid.
                            String backgroundMode = layer.optString("widgetBackgroundMode", Intrinsics.areEqual(layer.optString("background", "transparent"), "transparent") ? "transparent" : "solid");
                            if (!CollectionsKt.listOf(new String[]{"transparent", "solid"}).contains(backgroundMode)) {
                                throw new IllegalArgumentException("Invalid widget background");
                            }
                            String backgroundColor = layer.optString("widgetBackgroundColor", "#000000");
                            if (!EncoderUtils.isValidColor(backgroundColor)) {
                                throw new IllegalArgumentException("Invalid widget background");
                            }
                            // Sponsor name, message and URL have length caps of 120, 200 and 256.
                            if (layer.optString("widgetSponsorName").length() > 120 || layer.optString("widgetSponsorMessage").length() > 200 || layer.optString("widgetSponsorUrl").length() > 256) {
                                throw new IllegalArgumentException("Invalid sponsor text");
                            }
                            String sponsorUrl = layer.optString("widgetSponsorUrl");
                            // A non-empty sponsor URL must be an http(s) URL with a host and no
                            // user info. URISyntaxException from the constructor is not caught
                            // here and leaves without the layer prefix.
                            if (sponsorUrl.length() > 0) {
                                URI sponsorUri = new URI(sponsorUrl);
                                if (!CollectionsKt.listOf(new String[]{"http", "https"}).contains(sponsorUri.getScheme()) || sponsorUri.getHost() == null || sponsorUri.getUserInfo() != null) {
                                    throw new IllegalArgumentException("Use an HTTP or HTTPS sponsor website");
                                }
                            }
                            String widgetZone = layer.optString("widgetZone");
                            // An empty zone, any ID from ZoneId.getAvailableZoneIds(), or exactly
                            // "UTC" is accepted.
                            if (widgetZone.length() <= 0 || ZoneId.getAvailableZoneIds().contains(widgetZone) || Intrinsics.areEqual(widgetZone, "UTC")) {
                                // A countdown target is required and at most 40 chars. It is tried
                                // first as an Instant and then as a LocalDateTime without zone;
                                // only when both parses fail is it rejected.
                                if (Intrinsics.areEqual(widgetKind, "countdown")) {
                                    if (layer.optString("countdownTarget").length() > 40) {
                                        throw new IllegalArgumentException("Invalid countdown target");
                                    }
                                    String countdownTarget = layer.getString("countdownTarget");
                                    try {
                                        Instant.parse(countdownTarget);
                                    } catch (DateTimeParseException e) {
                                        try {
                                            LocalDateTime.parse(countdownTarget);
                                        } catch (DateTimeParseException e1) {
                                            throw new IllegalArgumentException("Set a valid countdown target", e1);
                                        }
                                    }
                                }
                            } else {
                                throw new IllegalArgumentException("Invalid widget time zone");
                            }
                        } else {
                            throw new IllegalArgumentException("Invalid widget presentation");
                        }
                    } else {
                        throw new IllegalArgumentException("Invalid widget presentation");
                    }
                }
                // An embed widget that has widgetCode must carry a JSON string that is non-blank
                // and at most 16384 chars. Its URL is then not checked.
                if (isEmbedWidget && layer.has("widgetCode")) {
                    if (!(layer.get("widgetCode") instanceof String) || StringsKt.isBlank(layer.getString("widgetCode")) || layer.getString("widgetCode").length() > 16384) {
                        throw new IllegalArgumentException("Provider embed code must be HTML text up to 16384 characters");
                    }
                } else if (!CollectionsKt.listOf(new String[]{"text", "widget"}).contains(type) || isEmbedWidget) {
                    String source = isEmbedWidget ? layer.optString("widgetUrl") : layer.getString("source");
                    if (1 > source.length() || source.length() >= 2049) {
                        throw new IllegalArgumentException(isEmbedWidget ? "Legacy widget has no saved content" : "Provide a media URL or uploaded file");
                    }
                    if (!Pattern.compile("/overlay-assets/[a-f0-9-]+\\.(png|jpe?g|gif|webp|mp4|webm)").matcher(source).matches()) {
                        URI sourceUri = new URI(source);
                        if (!CollectionsKt.listOf(new String[]{"http", "https"}).contains(sourceUri.getScheme()) || sourceUri.getHost() == null || sourceUri.getUserInfo() != null) {
                            throw new IllegalArgumentException("Use an HTTP or HTTPS URL");
                        }
                    }
                }
                // refreshSeconds must be 0 to 3600, and "refresh", read as a long defaulting to 0,
                // must not be negative.
                int refreshSeconds = layer.optInt("refreshSeconds", 0);
                if (refreshSeconds < 0 || refreshSeconds >= 3601 || layer.optLong("refresh", 0L) < 0) {
                    throw new IllegalArgumentException("Invalid refresh interval");
                }
            } catch (IllegalArgumentException e) {
                // Rewraps the error with the 1-based layer number and a name of at most 80 chars,
                // keeping the original as the cause. The name falls back to the layer type when
                // the layer has no name.
                String name = layer.optString("name", layer.optString("type"));
                throw new IllegalArgumentException("Layer " + (index + 1) + " \"" + StringsKt.take(name, 80) + "\": " + e.getMessage(), e);
            } catch (JSONException e) {
                String name = layer.optString("name");
                // JSON errors, such as a missing required key, are turned into
                // IllegalArgumentException the same way. Here the name falls back to "", not to
                // the type.
                throw new IllegalArgumentException("Layer " + (index + 1) + " \"" + StringsKt.take(name, 80) + "\": " + e.getMessage(), e);
            }
        }
        // Checked after every layer has passed. More than six video, url, video-slideshow or
        // specials layers in total are refused.
        if (mediaLayers > 6) {
            throw new IllegalArgumentException("Use at most six video/web-page layers; they need additional decoder/GPU resources");
        }
    }

    /**
     * Returns a changed copy of doc; the input is never modified, and the result is neither
     * validated nor saved here. The payload must either carry toggle:true with no "enabled" key,
     * or a boolean "enabled" with no "toggle" key. For example, {toggle:true, enabled:false},
     * {toggle:false} and {enabled:"yes"} are all rejected.
     */
    public static JSONObject applyToggleChange(JSONObject doc, JSONObject payload) throws JSONException {
        JSONObject copy = new JSONObject(doc.toString());
        boolean valid = false;
        // opt returns Boolean.TRUE only for a JSON true, so the string "true" does not count as a
        // toggle.
        boolean toggle = Intrinsics.areEqual(payload.opt("toggle"), Boolean.TRUE) && !payload.has("enabled");
        if (toggle || (!payload.has("toggle") && (payload.opt("enabled") instanceof Boolean))) {
            valid = true;
        }
        if (valid) {
            String action = payload.getString("action");
            if (Intrinsics.areEqual(action, "fullFrame")) {
                // Toggling flips the current value, and a missing fullFrame reads as false, so the
                // first toggle sets it to true.
                copy.put("fullFrame", toggle ? !copy.optBoolean("fullFrame") : payload.getBoolean("enabled"));
                return copy;
            } else if (Intrinsics.areEqual(action, "layer")) {
                // Copies the layer objects of the copied document into a list, so the layer found
                // below belongs to the copy returned.
                JSONArray array = copy.getJSONArray("layers");
                IntRange range = RangesKt.until(0, array.length());
                ArrayList layerList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                IntIterator it = range.iterator();
                while (it.hasNext()) {
                    int nextInt = it.nextInt();
                    layerList.add(array.getJSONObject(nextInt));
                }
                Object found;
                Iterator layerIterator = layerList.iterator();
                while (true) {
                    if (!layerIterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = layerIterator.next();
                    // Takes the first layer whose id equals the payload's id. getString throws
                    // JSONException when a layer or the payload has no "id".
                    if (Intrinsics.areEqual(((JSONObject) found).getString("id"), payload.getString("id"))) {
                        break;
                    }
                }
                JSONObject layer = (JSONObject) found;
                if (layer == null) {
                    throw new IllegalArgumentException("Layer no longer exists; refresh the controls");
                }
                // Setting "enabled" on the found layer changes it inside the returned copy. A
                // toggle needs the layer to already hold a boolean "enabled"; validateDocument
                // requires that for every layer.
                layer.put("enabled", toggle ? !layer.getBoolean("enabled") : payload.getBoolean("enabled"));
                return copy;
            } else {
                throw new IllegalArgumentException("Unknown overlay action");
            }
        }
        throw new IllegalArgumentException("Provide either a boolean enabled state or toggle:true");
    }
}
