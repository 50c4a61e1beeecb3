/*
 * Forwards a view click to onSingleClick only when more than 500 ms have passed since the last
 * forwarded click.
 */
package com.lanribex.lib.layout.view;

import android.view.View;

import java.util.GregorianCalendar;

public abstract class SingleOnClickListener implements View.OnClickListener

{
    private final long minimumInterval = 500;
    private long lastClickMillis = 0;


    @Override public void onClick(View v)
    {
        long currentClickMillis = new GregorianCalendar().getTimeInMillis();
        // With clicks at 1000, 1400 and 1600 ms, the second is dropped and the third passes;
        // dropped clicks do not reset the timer.
        if ((currentClickMillis - lastClickMillis) > minimumInterval)
        {
            lastClickMillis = currentClickMillis;
            onSingleClick(v);
        }

    }

    public abstract void onSingleClick(View v);
}
