/*
 * A search box built from an inflated layout: an EditText with a search icon that swaps to a cross
 * icon once text is present. The constructor reads colors and the hint from styled attributes.
 * Outside the layout editor it styles the field and wires two callbacks. The text watcher notifies
 * each registered SearchInputChangedListener and toggles the icons, and a cross click empties the
 * field and notifies the SearchInputClearedListeners. Listeners are called in the order they were
 * added, and the background color and click overrides go to the inner field rather than this
 * frame.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

import java.util.ArrayList;

public class SearchView extends FrameLayout
{
    private EditText etSearchInput;
    private LinearLayout mainLayout;
    private ImageView ivSearchIcon, ivCrossIcon;

    private ArrayList<SearchInputChangedListener> searchInputChangedListeners;
    private ArrayList<SearchInputClearedListener> searchInputClearedListeners;

    public SearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchView);
        int searchviewbackgroundcolor = a.getColor(R.styleable.SearchView_searchviewbackgroundcolor, getResources().getColor(R.color.white));
        int searchviewhintcolor = a.getColor(R.styleable.SearchView_searchviewhintcolor, getResources().getColor(R.color.hintcolor));
        int searchviewtextcolor = a.getColor(R.styleable.SearchView_searchviewtextcolor, getResources().getColor(android.R.color.black));
        // Read from resources rather than from attributes, in pixels; it is applied with
        // COMPLEX_UNIT_PX below so it is not scaled a second time.
        float textsize = getResources().getDimension(R.dimen.textsize);
        String searchviewhint = a.getString(R.styleable.SearchView_searchviewhint);
        a.recycle();


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.searchview, this);
        etSearchInput = (EditText) v.findViewById(R.id.searchview_etsearch);
        mainLayout = (LinearLayout) v.findViewById(R.id.searchview_mainlayout);
        ivSearchIcon = (ImageView) v.findViewById(R.id.searchview_iviconsearch);
        ivCrossIcon = (ImageView) v.findViewById(R.id.searchview_iviconcross);
        if (!isInEditMode())
        {
            ivCrossIcon.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // Emptying the field fires onTextChanged first, so the changed-listeners see
                    // empty text and the icons swap back before the cleared-listeners run.
                    etSearchInput.setText("");
                    for (SearchInputClearedListener searchInputClearedListener : searchInputClearedListeners)
                    {
                        searchInputClearedListener.onSearchInputCleared();
                    }
                }
            });
            etSearchInput.setBackgroundColor(searchviewbackgroundcolor);
            etSearchInput.setTextColor(searchviewtextcolor);
            etSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            etSearchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            etSearchInput.setHintTextColor(searchviewhintcolor);
            etSearchInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            // When the attribute is absent the hint is null, and whatever hint the layout defined
            // is kept.
            if (searchviewhint != null)
            {
                etSearchInput.setHint(searchviewhint);
            }

            etSearchInput.addTextChangedListener(new TextWatcher()
            {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // The live text is handed to each listener before the icons are updated.
                    for (SearchInputChangedListener searchInputChangedListener : searchInputChangedListeners)
                    {
                        searchInputChangedListener.onSearchInputChanged(s);
                    }

                    // Typing "a" gives length 1, which hides the search icon and shows the cross;
                    // deleting back to "" reverses this.
                    if (s.length() > 0)
                    {
                        ivSearchIcon.setVisibility(GONE);
                        ivCrossIcon.setVisibility(VISIBLE);

                    }
                    else
                    {
                        ivSearchIcon.setVisibility(VISIBLE);
                        ivCrossIcon.setVisibility(GONE);
                    }
                }

                @Override public void afterTextChanged(Editable s)
                {
                }
            });
            mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }

        // The callbacks above read these lists only when they fire, and nothing between their
        // registration and here changes the text or clicks the cross, so the lists exist in time.
        searchInputChangedListeners = new ArrayList<>();
        searchInputClearedListeners = new ArrayList<>();
    }

    /**
     * Colors the text field, not this frame, matching how the constructor applies the attribute
     * color.
     */
    @Override public void setBackgroundColor(int color)
    {
        etSearchInput.setBackgroundColor(color);
    }

    public String getText()
    {
        return etSearchInput.getText().toString();
    }

    public void setText(String text)
    {
        etSearchInput.setText(text);
    }

    /**
     * Watchers added here run alongside the internal one and do not go through the listener lists.
     */
    public void addTextChangedListener(TextWatcher textWatcher)
    {
        etSearchInput.addTextChangedListener(textWatcher);
    }

    public interface SearchInputChangedListener
    {
        void onSearchInputChanged(CharSequence s);
    }

    public void setSearchInputChangedListener(SearchInputChangedListener l)
    {
        // Despite the name this appends: repeated calls accumulate, and a listener added twice is
        // called twice per change.
        this.searchInputChangedListeners.add(l);
    }

    public interface SearchInputClearedListener
    {
        void onSearchInputCleared();
    }

    public void setSearchInputClearedListener(SearchInputClearedListener l)
    {
        // Appends like the changed-listener setter, so each added listener is called on every
        // cross click.
        this.searchInputClearedListeners.add(l);
    }

    @Override public void setOnClickListener(OnClickListener l)
    {
        // Only clicks on the field reach this listener; this frame's own click handling is not
        // set.
        etSearchInput.setOnClickListener(l);
    }
}
