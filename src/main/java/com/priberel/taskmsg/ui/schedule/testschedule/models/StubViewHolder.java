/*
 * A view holder whose animation callbacks are empty, so each animation step and the finish
 * notification are ignored.
 */
package com.priberel.taskmsg.ui.schedule.testschedule.models;

public class StubViewHolder extends AbstractViewHolder {

    @Override
    public void onFinish(boolean fullyAnimated)
    {
        return;
    }

    @Override
    protected void onAnimate(final float state)
    {
        return;
    }
}
