/*
 * Handles pairing QR codes: renders text to a bitmap, reads a code from the live ML Kit scanner or
 * from a picked image through ZXing, and parses the text into a Link. Decoding paths return the
 * raw text or null and never throw. pickImage starts an activity for result with PICK_IMAGE, and
 * the returned Uri is then passed to decodeUri. parse accepts the app's own URI scheme or a plain
 * http(s) address.
 */
package tech.zalneno.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;

final class Qr {
    /**
     * Request code passed to startActivityForResult by pickImage, so the result for it can be
     * recognized.
     */
    static final int PICK_IMAGE = 92;

    public interface Callback {
        void onCode(String code);
    }

    /**
     * Connection details from a scanned code. port starts at Net.PORT so a link without one still
     * has a usable value.
     */
    public static final class Link {
        String host;
        int port = Net.PORT;
        String code;
        String id;
        String name;
        boolean hotspot;
        String ssid;
        String pass;
    }

    /**
     * Normalizes text through Codes.normalize and maps an empty result to null, so callers test
     * only for null.
     */
    public static String digits(String text) {
        if (text == null) return null;
        String normalized = Codes.normalize(text);
        return normalized.isEmpty() ? null : normalized;
    }

    public static int parsePort(String text, int fallback) {
        return Codes.parseInt(text, fallback);
    }

    /**
     * Builds a px by px ARGB bitmap with one pixel per matrix cell, black for set cells and white
     * otherwise. It returns null if encoding fails.
     */
    public static Bitmap encode(String text, int px) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px);
            int[] pixels = new int[px * px];
            for (int y = 0; y < px; y++) {
                for (int x = 0; x < px; x++) {
                    pixels[y * px + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true once the scan has started; the result arrives later through the callback. It
     * returns false if the scanner client can't be created, which is why Throwable is caught.
     */
    public static boolean liveScan(Activity activity, Callback callback) {
        try {
            GmsBarcodeScanning.getClient(activity,
                    new GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
                    .startScan()
                    .addOnSuccessListener(barcode -> deliverCode(callback, barcode))
                    .addOnFailureListener(error -> deliverFailure(callback, error));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void deliverCode(Callback callback, Barcode barcode) {
        callback.onCode(barcode == null ? null : barcode.getRawValue());
    }

    /**
     * A scan failure is reported as a null code, so the callback has one path for "no code".
     */
    private static void deliverFailure(Callback callback, Exception error) {
        callback.onCode(null);
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, "صورة فيها QR"), PICK_IMAGE);
    }

    /**
     * The stream is closed by try-with-resources. An unreadable image or one with no code gives
     * null.
     */
    public static String decodeUri(Activity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return decodeBitmap(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the pixels into a luminance source and binarizes them for MultiFormatReader. A null
     * bitmap or one where no barcode is found returns null.
     */
    public static String decodeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    public static Link parse(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        Link link = new Link();
        try {
            if (raw.startsWith("mesueshare://")) {
                Uri uri = Uri.parse(raw);
                link.hotspot = "hotspot".equals(uri.getHost());
                link.host = uri.getQueryParameter("h");
                // parsePort is given Net.PORT as its fallback value for the p parameter.
                link.port = parsePort(uri.getQueryParameter("p"), Net.PORT);
                link.code = digits(uri.getQueryParameter("c"));
                link.id = uri.getQueryParameter("id");
                link.name = uri.getQueryParameter("n");
                link.ssid = uri.getQueryParameter("s");
                link.pass = uri.getQueryParameter("w");
                return link.host != null || link.ssid != null ? link : null;
            }
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                Uri uri = Uri.parse(raw);
                link.host = uri.getHost();
                link.port = uri.getPort() > 0 ? uri.getPort() : Net.PORT;
                link.code = digits(uri.getQueryParameter("c"));
                String path = uri.getPath();
                if (link.code == null && path != null) {
                    int index = path.lastIndexOf("/s/");
                    if (index >= 0) link.code = digits(path.substring(index + 3));
                }
                return link.host == null ? null : link;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
