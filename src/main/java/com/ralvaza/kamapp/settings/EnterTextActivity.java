/*
 * Lets the user edit one string and returns it trimmed to the caller's onActivityResult. The start
 * methods pack title, initial text, length limit and single-line flag into extras, and onCreate
 * reads them back with defaults of 0 and false.
 */
package com.ralvaza.kamapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;

/**
 * One text field, started for a result: the title, the text to start from, a maximum length (0 or
 * less for none) and, where given, single-line input. OK returns the text as "STRING_INPUT".
 */
public class EnterTextActivity extends BaseActivity {

    public static void start(Activity activity, String title, String text, int maxLength, int requestCode) {
        // The shorter form keeps multi-line input.
        start(activity, title, text, maxLength, false, requestCode);
    }

    public static void start(Activity activity, String title, String text, int maxLength, boolean singleLine, int requestCode) {
        Intent intent = new Intent(activity, EnterTextActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("TEXT", text);
        intent.putExtra("MAX_LENGTH", maxLength);
        intent.putExtra("SINGLE_LINE", singleLine);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_text);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        toolbar.setTitle(getIntent().getStringExtra("TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText etText = findViewById(R.id.etText);
        int maxLength = getIntent().getIntExtra("MAX_LENGTH", 0);
        // A filter is set only for a positive limit and replaces any filters from the layout, so 0
        // or -1 leaves the length unlimited; because the filter is set before setText, initial
        // text longer than the limit is cut to it.
        if (maxLength > 0) {
            etText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        etText.setSingleLine(getIntent().getBooleanExtra("SINGLE_LINE", false));
        etText.setText(getIntent().getStringExtra("TEXT"));
        // Puts the cursor at the end; a missing TEXT extra gives an empty field and position 0.
        etText.setSelection(etText.getText().length());

        findViewById(R.id.btnOk).setOnClickListener(v -> {
            // The result is trimmed, so "  Ann \n" returns "Ann"; back or up returns
            // RESULT_CANCELED with no data.
            setResult(Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", etText.getText().toString().trim()));
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
