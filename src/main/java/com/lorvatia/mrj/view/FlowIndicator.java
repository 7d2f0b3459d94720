/*
 * Contract for a ViewFlow indicator: switch events, scroll offsets, attached flow.
 */
package com.lorvatia.mrj.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener{

    public void onScrolled(int h, int v, int oldh, int oldv);

    public void setViewFlow(ViewFlow view);

}
