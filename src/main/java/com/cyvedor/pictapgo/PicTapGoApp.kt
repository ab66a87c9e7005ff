package com.cyvedor.pictapgo

import android.app.Application
import com.cyvedor.pictapgo.crop.DomainProvider
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.StyletRequestHandler
import com.squareup.picasso.Picasso
import io.realm.Realm

/**
 * The Application: the one instance the app's code reaches as a Context. It holds the edit
 * session's domains (domainProvider) and the stored recipes (recipeStore). Analytics stays off:
 * there is no App Center secret, so AppCenter is never started.
 */
open class PicTapGoApp : Application() {

    lateinit var domainProvider: DomainProvider
        private set

    lateinit var recipeStore: RecipeRepository
        private set

    /**
     * The order matters: instance first (everything below reads it as the Context), then Realm,
     * which RecipeRepository and the editor's StepRepository open; Picasso before the previews
     * are preloaded.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        Realm.init(this)
        setPicassoInstance()
        recipeStore = RecipeRepository()
        domainProvider = DomainProvider()
        RenderScriptFilters.preloadFilterPreviews()
    }

    /**
     * Registers StyletRequestHandler, which serves the pictapgo-stylet:// filter and recipe
     * previews and the blurred backgrounds.
     */
    private fun setPicassoInstance() {
        Picasso.setSingletonInstance(Picasso.Builder(this)
                .addRequestHandler(StyletRequestHandler())
                .build())
    }

    companion object {
        lateinit var instance: PicTapGoApp
            private set
    }
}
