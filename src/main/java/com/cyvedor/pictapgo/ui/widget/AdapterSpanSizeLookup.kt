package com.cyvedor.pictapgo.ui.widget

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Items of the default view type (photos) take one column; any other view type takes the whole
 * row, so spanCount must match the grid's column count.
 */
class AdapterSpanSizeLookup(private val adapter: RecyclerView.Adapter<*>, private val spanCount: Int) :
    GridLayoutManager.SpanSizeLookup() {

  override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 0) 1 else spanCount
}
