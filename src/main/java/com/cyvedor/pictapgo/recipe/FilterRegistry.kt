/*
 * Holds the app's fixed catalogue of filter instances and answers lookups against it by key, by
 * URI or by category. Every lookup scans the filters list in declaration order, so that order
 * decides which entry wins a duplicate key and fixes the order of each category list. As a Kotlin
 * object it builds every filter and a RenderScript context once, on first access to any member,
 * and those instances are then shared by every caller. The RenderScript context is created from
 * PicTapGoApp.instance, so that instance must be available before this object is first touched.
 */
package com.cyvedor.pictapgo.recipe

import android.net.Uri
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.effect.filter.AutoColorFilter
import com.cyvedor.pictapgo.effect.filter.AutoContrastFilter
import com.cyvedor.pictapgo.effect.filter.BleachedFilter
import com.cyvedor.pictapgo.effect.filter.BrooklynFilter
import com.cyvedor.pictapgo.effect.filter.CrispityFilter
import com.cyvedor.pictapgo.effect.filter.DetroitFilter
import com.cyvedor.pictapgo.effect.filter.DreamWorldFilter
import com.cyvedor.pictapgo.effect.filter.EqualizeFilter
import com.cyvedor.pictapgo.effect.filter.EzBurnFilter
import com.cyvedor.pictapgo.effect.filter.FadeToWinterFilter
import com.cyvedor.pictapgo.effect.filter.FlareUpFilter
import com.cyvedor.pictapgo.effect.filter.GrainstormFilter
import com.cyvedor.pictapgo.effect.filter.HighlightsFilter
import com.cyvedor.pictapgo.effect.filter.LightsOnFilter
import com.cyvedor.pictapgo.effect.filter.LightsOutFilter
import com.cyvedor.pictapgo.effect.filter.LinkedFilter
import com.cyvedor.pictapgo.effect.filter.LutFilter
import com.cyvedor.pictapgo.effect.filter.MamasTapShoesFilter
import com.cyvedor.pictapgo.effect.filter.MilkPlusCookiesFilter
import com.cyvedor.pictapgo.effect.filter.MontecitoFilter
import com.cyvedor.pictapgo.effect.filter.OldSkoolFilter
import com.cyvedor.pictapgo.effect.filter.PierPressureFilter
import com.cyvedor.pictapgo.effect.filter.ShadowsFilter
import com.cyvedor.pictapgo.effect.filter.SimpleFilter
import com.cyvedor.pictapgo.effect.filter.SlowBurnFilter
import com.cyvedor.pictapgo.effect.filter.Sx70Filter
import com.cyvedor.pictapgo.effect.filter.ToggledLutFilter
import com.cyvedor.pictapgo.effect.filter.TroyFilter

/**
 * Property initializers run in declaration order, filters first and then renderScript. An
 * exception thrown by either surfaces as ExceptionInInitializerError on first access, and the
 * object stays unusable afterwards.
 */
object FilterRegistry {

    /**
     * Returns the first filter whose getName equals key ignoring case, or null when none does. For
     * example, "FILTER.LOFT" finds the LutFilter registered as "filter.loft". The scan is linear
     * over the whole list on each call.
     */
    fun findByKey(key: String) = filters.firstOrNull { it.getName().equals(key, ignoreCase = true) }

    /**
     * Uses the URI's authority as the key, so a URI whose authority is filter.loft resolves the
     * same filter as findByKey("filter.loft"). The !! throws NullPointerException for a URI with
     * no authority instead of returning null. An authority that matches no key still yields null.
     */
    fun findByUri(uri: Uri) = findByKey(uri.authority!!)


    /**
     * Builds a new list on every call, holding the BASIC entries in registry order, so a caller
     * can change it without touching the registry. The filter.orange_you_glad entry is declared
     * BASIC though it sits among the COLOR entries, so it appears here after the BASIC entries
     * declared before it.
     */
    fun getBasicFilters(): List<Filter> {
        var basicFilters : MutableList<Filter> = ArrayList<Filter>()

        for (i in filters)
        {
            // Category comes from each filter instance. For entries built with no arguments, such
            // as LightsOnFilter(), it is set inside their own classes, not in this list.
            if (i.matchesCategory(Filter.Category.BASIC))
            {
                basicFilters.add(i)
            }
        }

        return basicFilters
    }

    /**
     * Same scan for COLOR. SimpleFilter and LinkedFilter entries declared COLOR land here as well,
     * interleaved by their position in the list, so they follow the earlier LutFilter color
     * entries.
     */
    fun getColorFilters(): List<Filter> {
        var colorFilters : MutableList<Filter> = ArrayList<Filter>()

        for (i in filters)
        {
            if (i.matchesCategory(Filter.Category.COLOR))
            {
                colorFilters.add(i)
            }
        }

        return colorFilters
    }

    /**
     * Same scan for BW. It picks up the ToggledLutFilter entries and the LinkedFilter entries
     * tmz_3200, scl_200x and 400tx, because membership depends on each entry's category and not on
     * its class.
     */
    fun getBwFilters(): List<Filter> {
        var bwFilters : MutableList<Filter> = ArrayList<Filter>()

        for (i in filters)
        {
            if (i.matchesCategory(Filter.Category.BW))
            {
                bwFilters.add(i)
            }
        }

        return bwFilters
    }


    /**
     * Kept private so category matching is reachable only inside the registry. Category is an
     * enum, so == compares its single constant instances.
     */
    private fun Filter.matchesCategory(category: Filter.Category)  = this.category == category

    @JvmStatic
    val filters = listOf<Filter>(

                LightsOnFilter(),
                LightsOutFilter(),
                AutoContrastFilter(),
                LutFilter("filter.warm_it_up", R.string.filter_warm_it_up, Filter.Category.BASIC, R.drawable.cube_warm_it_up),
                LutFilter("filter.cool_it_down", R.string.filter_cool_it_down, Filter.Category.BASIC, R.drawable.cube_cool_it_down),
                AutoColorFilter(),
                ShadowsFilter(),
                HighlightsFilter(),
                EqualizeFilter(),
                CrispityFilter(),
                LutFilter("filter.plus_contrast", R.string.filter_plus_contrast, Filter.Category.BASIC, R.drawable.cube_plus_contrast),
                EzBurnFilter(),
                LutFilter("filter.sweet_tooth", R.string.filter_sweet_tooth, Filter.Category.BASIC, R.drawable.cube_sweet_tooth),
                GrainstormFilter(),

                LutFilter("filter.high_fives", R.string.filter_high_fives, Filter.Category.COLOR, R.drawable.cube_high_fives),
                LutFilter("filter.loft", R.string.filter_loft, Filter.Category.COLOR, R.drawable.cube_loft),
                LutFilter("filter.mason", R.string.filter_mason, Filter.Category.COLOR, R.drawable.cube_mason),
                LutFilter("filter.awake", R.string.filter_awake, Filter.Category.COLOR, R.drawable.cube_awake),
                LutFilter("filter.eternal", R.string.filter_eternal, Filter.Category.COLOR, R.drawable.cube_eternal),
                LutFilter("filter.fransburg", R.string.filter_randsburg, Filter.Category.COLOR, R.drawable.cube_randsburg),
                LutFilter("filter.air", R.string.filter_air, Filter.Category.COLOR, R.drawable.cube_air),
                MontecitoFilter(),
                LutFilter("filter.faux_fi", R.string.filter_faux_fi, Filter.Category.COLOR, R.drawable.cube_faux_fi),
                BleachedFilter(),
                LutFilter("filter.fade_to_autumn", R.string.filter_fade_to_autumn, Filter.Category.COLOR, R.drawable.cube_fade_to_autumn),
                LutFilter("filter.fade_to_summer", R.string.filter_fade_to_summer, Filter.Category.COLOR, R.drawable.cube_fade_to_summer),
                LutFilter("filter.fade_to_gray", R.string.filter_fade_to_gray, Filter.Category.COLOR, R.drawable.cube_fade_to_gray),
                LutFilter("filter.lux", R.string.filter_lux, Filter.Category.COLOR, R.drawable.cube_lux),
                LutFilter("filter.brightside", R.string.filter_brightside, Filter.Category.COLOR, R.drawable.cube_brightside),
                LutFilter("filter.vanilla_kiss", R.string.filter_vanilla_kiss, Filter.Category.COLOR, R.drawable.cube_vanilla_kiss),
                MamasTapShoesFilter(),
                LutFilter("filter.pistachio", R.string.filter_pistachio, Filter.Category.COLOR, R.drawable.cube_pistachio),
                DreamWorldFilter(),
                LutFilter("filter.super_fun_happy", R.string.filter_super_fun_happy, Filter.Category.COLOR, R.drawable.cube_super_fun_happy),
                FlareUpFilter(),
                LutFilter("filter.orange_you_glad", R.string.filter_orange_you_glad, Filter.Category.BASIC, R.drawable.cube_orange_you_glad),
                LutFilter("filter.skinny_jeans", R.string.filter_skinny_jeans, Filter.Category.COLOR, R.drawable.cube_skinny_jeans),
                LutFilter("filter.pool_party", R.string.filter_pool_party, Filter.Category.COLOR, R.drawable.cube_pool_party),
                LutFilter("filter.flirt", R.string.filter_flirt, Filter.Category.COLOR, R.drawable.cube_flirt),
                TroyFilter(),
                LutFilter("filter.sugar_rush", R.string.filter_sugar_rush, Filter.Category.COLOR, R.drawable.cube_sugar_rush),
                LutFilter("filter.old_glory", R.string.filter_old_glory, Filter.Category.COLOR, R.drawable.cube_old_glory),
                LutFilter("filter.crossed_up", R.string.filter_crossed_up, Filter.Category.COLOR, R.drawable.cube_crossed_up),
                Sx70Filter(),
                LutFilter("filter.crossroads", R.string.filter_crossroads, Filter.Category.COLOR, R.drawable.cube_crossroads),

                LutFilter("filter.simple_bw", R.string.filter_simple_bw, Filter.Category.BW, R.drawable.cube_simple_bw),
                BrooklynFilter(),
                DetroitFilter(),
                LutFilter("filter.salt_plus_pepper", R.string.filter_salt_plus_pepper, Filter.Category.BW, R.drawable.cube_salt_plus_pepper),
                LutFilter("filter.alabaster", R.string.filter_alabaster, Filter.Category.BW, R.drawable.cube_alabaster),
                OldSkoolFilter(),
                LutFilter("filter.metropolis", R.string.filter_metropolis, Filter.Category.BW, R.drawable.cube_metropolis),
                LutFilter("filter.powder", R.string.filter_powder, Filter.Category.BW, R.drawable.cube_powder),
                LutFilter("filter.terra", R.string.filter_terra, Filter.Category.BW, R.drawable.cube_terra),
                MilkPlusCookiesFilter(),
                PierPressureFilter(),
                FadeToWinterFilter(),
                SlowBurnFilter(),
                SimpleFilter("filter.hyacinth", R.string.filter_hyacinth,  Filter.Category.COLOR, R.drawable.cube_bloom_hyacinth),
                SimpleFilter("filter.lanatana", R.string.filter_lantana,  Filter.Category.COLOR, R.drawable.cube_bloom_lantana),
                SimpleFilter("filter.peony", R.string.filter_peony, Filter.Category.COLOR, R.drawable.cube_bloom_peony),
                SimpleFilter("filter.calla", R.string.filter_calla, Filter.Category.COLOR, R.drawable.cube_bloom_calla),
                SimpleFilter("filter.poppy", R.string.filter_poppy, Filter.Category.COLOR, R.drawable.cube_bloom_poppy),
                SimpleFilter("filter.lavender", R.string.filter_lavender, Filter.Category.COLOR, R.drawable.cube_bloom_lavender),
                SimpleFilter("filter.verbena", R.string.filter_verbena, Filter.Category.COLOR, R.drawable.cube_bloom_verbena),
                SimpleFilter("filter.marigold", R.string.filter_marigold, Filter.Category.COLOR, R.drawable.cube_bloom_marigold),
                SimpleFilter("filter.hydrangea", R.string.filter_hydrangea, Filter.Category.COLOR, R.drawable.cube_bloom_hydrangea),
                SimpleFilter("filter.lily", R.string.filter_lily, Filter.Category.COLOR, R.drawable.cube_bloom_lily),

                ToggledLutFilter("filter.sfx", R.string.filter_sfx, Filter.Category.BW, R.drawable.cube_r2_ilford_sfx),
                ToggledLutFilter("filter.xp2", R.string.filter_xp2, Filter.Category.BW, R.drawable.cube_r2_ilford_xp2),
                ToggledLutFilter("filter.apx400", R.string.filter_apx400, Filter.Category.BW, R.drawable.cube_r2_agfa_apx400),
                ToggledLutFilter("filter.isopan", R.string.filter_isopan, Filter.Category.BW, R.drawable.cube_r2_agfa_isopan),
                ToggledLutFilter("filter.acupan", R.string.filter_acupan, Filter.Category.BW, R.drawable.cube_r2_acupan),
                ToggledLutFilter("filter.acros_100", R.string.filter_acros_100, Filter.Category.BW, R.drawable.cube_r2_fuji_acros_100),
                ToggledLutFilter("filter.bw_400cn", R.string.filter_bw_400cn, Filter.Category.BW, R.drawable.cube_r2_kodak_bw400cn),
                ToggledLutFilter("filter.plus_x", R.string.filter_plus_x, Filter.Category.BW, R.drawable.cube_r2_kodak_plus_x),
                ToggledLutFilter("filter.granite", R.string.filter_granite, Filter.Category.BW, R.drawable.cube_r2_sde_bw1),
                ToggledLutFilter("filter.semcores", R.string.filter_semcores, Filter.Category.BW, R.drawable.cube_r2_sde_bw2),


                LinkedFilter("filter.400h", R.string.filter_400h, Filter.Category.COLOR, R.drawable.cube_replichrome_400h),
                LinkedFilter("filter.800z", R.string.filter_800z, Filter.Category.COLOR, R.drawable.cube_replichrome_800z),
                LinkedFilter("filter.rap_100f", R.string.filter_rap_100F, Filter.Category.COLOR, R.drawable.cube_replichrome_astia),
                LinkedFilter("filter.ekt_25", R.string.filter_ekt_25, Filter.Category.COLOR, R.drawable.cube_replichrome_ektar25),
                LinkedFilter("filter.rvp_50", R.string.filter_rvp_50, Filter.Category.COLOR, R.drawable.cube_replichrome_velvia50),
                LinkedFilter("filter.p_160nc", R.string.filter_p_160nc, Filter.Category.COLOR, R.drawable.cube_replichrome_portra160nc),
                LinkedFilter("filter.tmz_3200", R.string.filter_tmz_3200, Filter.Category.BW, R.drawable.cube_replichrome_tmax3200),
                LinkedFilter("filter.scl_200x", R.string.filter_scl_200x, Filter.Category.BW, R.drawable.cube_replichrome_scala),
                LinkedFilter("filter.400tx", R.string.filter_400tx, Filter.Category.BW, R.drawable.cube_replichrome_trix),
                LinkedFilter("filter.agpro_200", R.string.filter_agpro_200, Filter.Category.COLOR, R.drawable.cube_replichrome_agfapro200)

    )

    /**
     * Created once, after filters, while the object initializes, and shared by every caller.
     * Because it is built on first access to the registry, even a plain findByKey call pays the
     * cost of creating it.
     */
    val renderScript: RenderScript = RenderScript.create(PicTapGoApp.instance)
}
