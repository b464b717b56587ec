package com.teldelor.weixiao.callback;

import android.view.View;

/**
 * Row click of the RecyclerView adapters; the row is found from the clicked view's tags.
 */
public interface RVItemClickListener extends View.OnClickListener {
}
