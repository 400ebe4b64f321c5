/*
 * Shows an Oferta's title and HTML text in a WebView; it is opened through startActivity with the
 * Oferta as an intent extra, and the up button closes it.
 */
package ru.lanmeno.shtrafy.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.Oferta;

public class OfertaActivity extends SherlockFragmentActivity {

    /**
     * onCreate reads the Oferta back with getSerializable under the same key.
     */
    public static void startActivity(Activity context, Oferta oferta) {
        final Intent intent = new Intent(context, OfertaActivity.class);
        intent.putExtra(EXTRA_KEY_OFERTA, oferta);
        context.startActivity(intent);
    }

    private static final String EXTRA_KEY_OFERTA = "EXTRA_KEY_OFERTA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oferta);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        // Launching without the extra fails at once instead of showing an empty page.
        if (extras == null || !extras.containsKey(EXTRA_KEY_OFERTA)) {
            throw new IllegalArgumentException(getClass().getSimpleName()
                    + ": extras not passed");
        }

        final Oferta oferta = (Oferta) extras.getSerializable(EXTRA_KEY_OFERTA);
        setTitle(oferta.getTitle());

        final WebView webView = (WebView) findViewById(R.id.webView);
        // The text is rendered as UTF-8 HTML against a fixed base URL.
        webView.loadDataWithBaseURL("fake://url", oferta.getText(), "text/html", "utf-8", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes, returning to the caller.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
