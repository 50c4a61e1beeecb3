/*
 * Lets the user edit a free-text note and returns it to the calling activity. The field starts
 * from the saved state after recreation, otherwise from the INTENT_KEY_NOTE extra, and the Next
 * button sends the current text back under the same key with RESULT_OK. The keyboard is hidden
 * when the background is tapped and before the slide menu opens.
 */
package com.lanribex.grip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.LargeButton;

public class ActivityEventNote extends SlideMenuBaseActivity
{
	/**
	 * The same key names both the note passed in and the note returned.
	 */
	public static String INTENT_KEY_NOTE = "note";
	
    private InputView mInputnote;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_note);

        initLayout();

        // Saved text takes precedence over the extra, so edits survive rotation; with neither, the
        // field keeps its initial content.
        if( savedInstanceState != null )
        {
        	mInputnote.setText(savedInstanceState.getString("note"));
        }
        else if (getIntent().hasExtra(INTENT_KEY_NOTE)) {
            mInputnote.setText(getIntent().getStringExtra(INTENT_KEY_NOTE));
        }
    }

    @Override
	protected void onSaveInstanceState( Bundle outState )
    {
    	outState.putString("note", mInputnote.getText());

    	super.onSaveInstanceState(outState);
	}

	@Override
    protected void onResume()
    {
    	super.onResume();
    	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	private void initLayout()
    {
        LargeButton btNext = (LargeButton) findViewById(R.id.eventnote_btnext);
        btNext.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                // Only this button sets a result, putting the note under INTENT_KEY_NOTE.
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEY_NOTE, mInputnote.getText());
                ActivityEventNote.this.setResult(RESULT_OK, intent);

                ActivityEventNote.this.finish();
            }
        } );

    	mInputnote = (InputView) findViewById(R.id.eventnote_etnote);
    	mInputnote.enableTextInput();
    	mInputnote.setHint(getString(R.string.input_note_event_hint));

        HeaderView headerView = (HeaderView) findViewById(R.id.eventnote_header);
        headerView.setTitle(getResources().getString(R.string.note_nav_bar_title));

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.eventnote_layoutbackground);
		mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Uses the note field's window token, so initLayout must have run first.
    	imm.hideSoftInputFromWindow(mInputnote.getWindowToken(), 0);
    }

	@Override
	protected void onOpenSlideMenu() {
		hideKeyboard();
		super.onOpenSlideMenu();
	}

}
