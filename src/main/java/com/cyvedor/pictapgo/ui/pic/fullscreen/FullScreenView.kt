/*
 * Shows images full screen in a ViewPager with back and edit buttons and size and date labels. It
 * turns touches into FullScreenEvents and FullScreenState into pages. events merges back clicks,
 * edit clicks and a relay; the relay gets an Edit on a double tap and a NewImageShown whenever a
 * page is selected or a Loading state is rendered. render builds the FullScreenAdapter on its
 * first call; afterwards it reloads the cursor and tries to keep the same image in view.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import android.annotation.SuppressLint
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import kotterknife.bindView
import java.lang.ref.WeakReference

class FullScreenView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    private val back: TextView by bindView(R.id.full_screen_back)

    private val edit: TextView by bindView(R.id.full_screen_edit)

    private val pager: ViewPager by bindView(R.id.full_screen_pager)

    private val size: TextView by bindView(R.id.full_screen_size)

    private val date: TextView by bindView(R.id.full_screen_date)

    private val eventRelay = PublishRelay.create<FullScreenEvent>()

    /**
     * Lazy so that the child views are looked up on the first read of events, not at construction,
     * when the layout has not yet added them; NONE skips locking, leaving that first read to one
     * thread.
     */
    private val eventsLazy = lazy(LazyThreadSafetyMode.NONE) {
        Observable.merge<FullScreenEvent>(
                back.clicks().map { FullScreenEvent.BackPressed },
                edit.clicks().map { _ ->
                    val imageUri = (pager.adapter as FullScreenAdapter).getUri(pager.currentItem)
                    FullScreenEvent.Edit(imageUri)
                },
                eventRelay
        )
    }

    val events: Observable<FullScreenEvent> by eventsLazy

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(event: MotionEvent): Boolean {
            val imageUri = (pager.adapter as FullScreenAdapter).getUri(pager.currentItem)
            eventRelay.accept(FullScreenEvent.Edit(imageUri))
            return true
        }
    }

    private val gestureDetector = GestureDetector(context, gestureListener)

    @SuppressLint("ClickableViewAccessibility")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing first keeps repeated attaches from stacking listeners that would each emit
        // NewImageShown.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(WeakPageListener(pager, eventRelay))
        // When the detector returns true, the listener consumes the event and the pager's own
        // onTouchEvent does not receive it.
        pager.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    fun render(state: FullScreenState) {

        fun bind(albumType: Int, position: Int, bucketId: String) {
            // The first render creates the adapter and jumps without animation to the state's
            // index; later renders reload the cursor instead.
            if (pager.adapter == null) {
                pager.adapter = FullScreenAdapter(context, albumType, position, bucketId)
                pager.setCurrentItem(FullScreenState.indexOf(state), false)
            } else {
                val adapter = pager.adapter as FullScreenAdapter
                val newPos = adapter.reloadPosition(pager.currentItem)
                // Jumps only when the old image was found and its new index differs from the
                // state's index.
                if (newPos != PagerAdapter.POSITION_NONE && newPos != PagerAdapter.POSITION_UNCHANGED && newPos != FullScreenState.indexOf(state)) {
                    pager.setCurrentItem(newPos, false)
                }
            }
        }

        when (state) {
            is FullScreenState.Loading -> {
                bind(state.type, state.index, state.bucketId)
                // Clears the labels and announces the current page, as a page selection would.
                size.text = ""
                date.text = ""
                val currentUri = (pager.adapter as FullScreenAdapter)
                        .getUri(pager.currentItem)
                eventRelay.accept(FullScreenEvent.NewImageShown(pager.currentItem, currentUri))
            }
            is FullScreenState.Loaded -> {
                bind(state.type, state.index, state.bucketId)
                size.text = state.size
                date.text = state.date
            }
        }
    }

    class WeakPageListener(pager: ViewPager,
                           eventRelay: PublishRelay<FullScreenEvent>)
        : ViewPager.OnPageChangeListener {

        /**
         * Weak references keep this listener, which the pager holds, from keeping the pager or
         * relay reachable; onPageSelected emits only while both remain.
         */
        private val pagerRef = WeakReference(pager)
        private val relayRef = WeakReference(eventRelay)

        override fun onPageSelected(position: Int) {
            val pager = pagerRef.get()
            val relay = relayRef.get()
            if (pager != null && relay != null) {
                val currentUri = (pager.adapter as FullScreenAdapter)
                        .getUri(position)
                relay.accept(FullScreenEvent.NewImageShown(position, currentUri))
            }
        }

        /**
         * Required by the interface; scrolling needs no event.
         */
        override fun onPageScrolled(position: Int,
                       positionOffset: Float,
                       positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }
}
