/*
 * Runs a camera preview into a SurfaceView, decodes its frames as QR codes, then starts a screen
 * chosen by the decoded text. The camera is opened on resume, or after the camera permission is
 * granted, and released on pause. The preview starts once both the camera and the surface exist,
 * from whichever of the two arrives second. Frames are asked for one at a time: a failed decode
 * asks for the next frame and a successful one does not, so decoding stops after the first hit
 * until the camera is opened again.
 */
package com.tallalix.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zalrilix.R;
import com.zalrilix.activity.ScanLegalActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scanner tab: camera preview frames are decoded as QR codes with zxing.
 * <p>
 * A scanned text is told apart by its query parameters, read as a URI:
 * with both {@code book_id} and {@code lcode} it is a genuine-copy code, which opens
 * ScanLegalActivity (e.g. {@code https://code.readerapp.example/legal?book_id=1&lcode=A1B2});
 * with {@code pcode} it is a page code, which opens PageResActivity by the pcode action
 * (e.g. {@code https://code.readerapp.example/page?pcode=P1001});
 * any other text is shown by ResultActivity with the frame it was read from.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while paused or after a failed open; openCamera and onPause use the null as the open
     * flag.
     */
    Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks; together with a non-null camera it decides who starts the
     * preview.
     */
    private boolean surfaceReady;
    /**
     * One reader for all frames: hints are set once in onCreate, and its state is reset after each
     * frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Limiting the formats to QR makes the reader try only the QR decoder on each frame; the
        // text is decoded as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer comes to onRequestPermissionsResult, which opens the camera if it is
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One permission was requested, so only the first result counts; an empty array, as from a
        // cancelled request, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared and the preview stopped before release, so no frame arrives
            // for a released camera; the null lets the next onResume open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        // Both onResume and a granted permission can reach this, so an open camera is kept.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws RuntimeException when the camera cannot be opened, e.g. while
            // another app uses it; camera then stays null and no preview starts.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        // Arms exactly one frame; onPreviewFrame arms the next one only after a failed decode.
        camera.setOneShotPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // The display must be set before startPreview; an IOException is only logged, and no
            // preview shows.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Mirrors openCamera: whichever of camera and surface comes last starts the preview.
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera keeps running until onPause.
        surfaceReady = false;
    }

    /**
     * A frame (NV21: its luminance comes first) that holds no readable code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // The crop is the whole frame (left 0, top 0, full width and height) and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            // decodeWithState reuses the hints set in onCreate instead of reading them again for
            // each frame.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // A success does not arm another frame, so no more frames come while this camera stays
            // open.
            handleDecode(text, source);
        } catch (ReaderException e) {
            // No code was found, so exactly one more frame is asked for, from the camera that sent
            // this one.
            frameCamera.setOneShotPreviewCallback(this);
        } finally {
            // Runs after every frame, whether decoding succeeded or failed.
            reader.reset();
        }
    }

    private void handleDecode(String text, PlanarYUVLuminanceSource source) {
        Uri uri = Uri.parse(text);
        // getQueryParameter throws for opaque URIs such as mailto:x, hence the isHierarchical
        // guard; plain text with no query gives nulls and reaches the last branch.
        String bookId = uri.isHierarchical() ? uri.getQueryParameter("book_id") : null;
        String lcode = uri.isHierarchical() ? uri.getQueryParameter("lcode") : null;
        String pcode = uri.isHierarchical() ? uri.getQueryParameter("pcode") : null;
        Intent intent;
        // Both parameters must be present; a link with only book_id goes on to the pcode check,
        // and a link that has both plus pcode still opens ScanLegalActivity.
        if (bookId != null && lcode != null) {
            intent = new Intent(this, ScanLegalActivity.class);
            intent.putExtra("book_id", bookId);
            intent.putExtra("lcode", lcode);
        } else if (pcode != null) {
            // An implicit intent: any activity that declares this action handles it, and if none
            // does, startActivity throws ActivityNotFoundException.
            intent = new Intent("com.zalrilix.utils.action.pcode");
            intent.putExtra("page_code", pcode);
        } else {
            // zxing's thumbnail is a grey copy at half size, e.g. 640x360 for a 1280x720 frame,
            // which keeps the extra small.
            int width = source.getThumbnailWidth();
            int height = source.getThumbnailHeight();
            Bitmap frame = Bitmap.createBitmap(source.renderThumbnail(), width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, picture);
            intent = new Intent(this, ResultActivity.class);
            intent.putExtra("result", text);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("barcode_bitmap", picture.toByteArray());
        }
        startActivity(intent);
    }
}
