/*
 * Scans one barcode with the camera and hands its text to SplashScreenActivity. onCreate loads the
 * layout, and initScanner arms a single decode and asks for the camera permission if it is
 * missing. Scanning starts through barcodeView.resume(), which runs in onResume when the
 * permission is already held, or in the permission callback once the user grants it. onPause
 * pauses the scanner, and a successful read starts the splash screen and finishes this screen.
 */
package co.branotec.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.branotec.R;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class PreviewMainActivity extends AppCompatActivity {

    /**
     * Set in initScanner from onCreate. onResume and the permission callback use it without a null
     * check, so it must be found before they run.
     */
    private CompoundBarcodeView barcodeView;

    /**
     * Only a non-null getText() leads on. It is passed to SplashScreenActivity as the "qrcode" extra,
     * and this screen then finishes.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null) {
                Intent splashIntent = new Intent(PreviewMainActivity.this, SplashScreenActivity.class);
                splashIntent.putExtra("qrcode", result.getText());
                PreviewMainActivity.this.startActivity(splashIntent);
                PreviewMainActivity.this.finish();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void initScanner() {
        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle stops after the first result, so the callback fires at most once per
        // arming; the status text under the viewfinder is cleared.
        barcodeView.decodeSingle(barcodeCallback);
        barcodeView.setStatusText("");

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        // Whether or not a rationale should be shown, the same request with code 10202 is made,
        // and no rationale text is displayed. The request goes through Activity.requestPermissions
        // on API 23 and up, and through ActivityCompat below that.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 10202);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10202);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 10202);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10202);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_main);

        initScanner();
    }

    @Override
    public void onPause() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10202: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied and leaves the scanner idle.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    barcodeView.resume();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // resume() is called here only if permission is already held. Otherwise it waits for the
        // permission result callback.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }

        super.onResume();
    }
}
