package ro.solvador.print;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;

import app.printing.EditorActionHandler;
import app.printing.FileStore;
import app.printing.PairingCodes;
import app.printing.QrFocusListener;
import app.printing.QrLayoutListener;
import app.printing.ScanActionListener;

/**
 * The scanner that MainActivity.startQrScan opens: the library's capture screen with a square
 * frame, a short help text and a field for the computer's 12-character code. A scanned text comes
 * back as SCAN_RESULT, a typed code as qri_manual_pairing_code.
 */
public class QrCaptureActivity extends CaptureActivity {
    // Unspecified: the manifest's orientation applies.
    public static int defaultOrientation = -1;
    public DecoratedBarcodeView scanner;
    public ScrollView helpScroll;
    public EditText codeInput;
    public boolean submitted;
    public boolean resumed;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The root takes the first focus, so the keyboard stays closed until the field is touched.
        root.setFocusableInTouchMode(true);
        scanner = (DecoratedBarcodeView) getLayoutInflater().inflate(R.layout.qr_scanner, root, false);
        root.addView(scanner);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF2FFFFFF);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        helpScroll = new ScrollView(this);
        TextView help = new TextView(this);
        help.setTextColor(0xFF142E40);
        help.setText(L10n.translate("Scanează codul QR afișat de aplicația Windows sau introdu codul de 12 caractere."));
        helpScroll.addView(help);
        panel.addView(helpScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        codeInput = new EditText(this);
        codeInput.setHint(L10n.translate("Cod din Windows"));
        codeInput.setSingleLine(true);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        codeInput.setOnEditorActionListener(new EditorActionHandler(1, this));
        codeInput.setOnFocusChangeListener(new QrFocusListener(this));
        panel.addView(codeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        Button close = new Button(this);
        close.setText(L10n.translate("Închide"));
        close.setOnClickListener(new ScanActionListener(this, 0));
        buttons.addView(close, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText(L10n.translate("Trimite codul"));
        send.setOnClickListener(new ScanActionListener(this, 1));
        buttons.addView(send, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttons);
        // The scan square stays above the panel.
        panel.addOnLayoutChangeListener(new QrLayoutListener(this));
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        return scanner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the library's single decode: results come back through FileStore.barcodeResult.
        scanner.decodeContinuous(new FileStore(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateCameraState();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /** The camera runs while the screen is shown, nothing was sent and the code field is not in use. */
    public void updateCameraState() {
        if (resumed && !submitted && !codeInput.hasFocus()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanner.resume();
        } else {
            scanner.pause();
        }
    }

    /** A code outside the computer's alphabet stays in the field with an error. */
    public void submitManualCode() {
        if (submitted) return;
        String code;
        try {
            code = PairingCodes.normalizeWindowsCode(codeInput.getText().toString());
        } catch (IOException invalid) {
            codeInput.setError(invalid.getMessage());
            return;
        }
        submitted = true;
        scanner.pause();
        setResult(RESULT_OK, new Intent().putExtra("qri_manual_pairing_code", code));
        finish();
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
