/*
 * Hosts a child router inside the section's frame and swaps its single root among the settings,
 * help and about controllers as navigation events arrive, while back events go to the parent
 * router. onCreateView must run first, because it creates the child router that onAttach reads.
 * Each attach subscribes to the view's event stream, and each detach clears those subscriptions.
 * The child router's tags double as the record of which screen is showing.
 */
package com.cyvedor.pictapgo.ui.misc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.misc.about.AboutController
import com.cyvedor.pictapgo.ui.misc.help.HelpController
import com.cyvedor.pictapgo.ui.misc.settings.SettingsController
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.disposables.CompositeDisposable

class SettingsSectionController(args: Bundle) : Controller(args) {

  /**
   * The flag goes into the args Bundle, so it is read back through the primary Bundle constructor.
   */
  constructor(showHelp: Boolean) : this(Bundle().apply {
    putBoolean("showHelpInitially", showHelp)
  })

  private val showHelpInitially = args.getBoolean("showHelpInitially")

  /**
   * Set in onCreateView; onAttach fails if it runs before that.
   */
  private lateinit var childRouter: Router

  /**
   * clear() rather than dispose() in onDetach, so the same container accepts new subscriptions on
   * the next attach.
   */
  private val disposables = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.settings_section, container, false).apply {
      childRouter = getChildRouter(findViewById(R.id.settings_section_frame))
    }
  }

  override fun onAttach(view: View) {
    if (view !is SettingsSectionView) {
      throw AssertionError("View must be SettingsSectionView")
    }

    // setRoot replaces the child back stack with this one controller, tagged by state name.
    // showHelp reaches only HelpController and defaults to false for later switches.
    fun setController(state: SettingsState, showHelp: Boolean = false) {
      val controller = when (state) {
        is SettingsState.SettingsScreen -> {
          SettingsController()
        }
        is SettingsState.HelpScreen -> {
          HelpController(showHelp)
        }
        is SettingsState.AboutScreen -> AboutController()
      }

      childRouter.setRoot(RouterTransaction.with(controller).tag(state.stateName()))
      view.applyState(state)
    }

    // Lets an event through only if its screen is not shown yet
    fun filterEvent(event: SettingsEvent): Boolean = when (event) {
      SettingsEvent.BackEvent -> false
      SettingsEvent.SettingsClick -> {
        childRouter.getControllerWithTag(SettingsState.SettingsScreen.stateName()) == null
      }
      SettingsEvent.HelpClick -> {
        childRouter.getControllerWithTag(SettingsState.HelpScreen.stateName()) == null
      }
      SettingsEvent.AboutClick -> {
        childRouter.getControllerWithTag(SettingsState.AboutScreen.stateName()) == null
      }
    }

    // Runs only while the child router is empty, so a reattach keeps the current screen instead of
    // resetting to the initial one.
    if (!childRouter.hasRootController()) {
      when {
        showHelpInitially -> setController(SettingsState.HelpScreen, true)
        !showHelpInitially -> setController(SettingsState.SettingsScreen)
      }
    }

    // share() lets both subscriptions below use one upstream subscription to the merged clicks.
    view.events
        .share()
        .apply {
          // The parent router handles back, leaving the section rather than a child screen.
          disposables += ofType(SettingsEvent.BackEvent::class.java)
              .subscribe { _ -> router.handleBack() }

          // Order matters: back events are removed before EventToStateMapper, which throws on
          // them.
          disposables += filter(NotBackFilter)
              .filter { event -> filterEvent(event) }
              .map(EventToStateMapper)
              .subscribe { state -> setController(state) }
        }
  }

  /**
   * The view emits nothing while detached; subscriptions are rebuilt in the next onAttach.
   */
  override fun onDetach(view: View) {
    disposables.clear()
  }
}
