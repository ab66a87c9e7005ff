/*
 * Keeps an in-memory list of recipes in sync with the Realm database and offers lookup, JSON
 * import and JSON or zip export over it. Each RecipeRepository opens the default Realm, queries
 * all StoredRecipe rows and registers a listener, so every delete, rename or save that changes
 * those results makes reloadRecipes rebuild the companion's shared list. The companion functions
 * read only that shared list, so they find recipes only after some repository instance has loaded
 * them. Export goes from findRecipe to Gson JSON, then to a temporary or Downloads file, and for
 * exportRecipesZip into one archive.
 */
package com.cyvedor.pictapgo.recipe

import android.net.Uri
import com.cyvedor.pictapgo.data.StoredRecipe
import com.cyvedor.pictapgo.util.GsonProvider
import com.cyvedor.pictapgo.util.MediaFiles
import com.cyvedor.pictapgo.util.closeQuietly
import com.cyvedor.pictapgo.util.deleteQuietly
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class RecipeRepository {

    /**
     * Realm instances are confined to the thread that opens them, so each repository must be used
     * on the thread where it was constructed.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * A live query: Realm keeps these results current and calls the listener when they change.
     */
    private val results = realm.where(StoredRecipe::class.java).findAll()

    private val recipesChangeListener = OrderedRealmCollectionChangeListener<RealmResults<StoredRecipe>> { _, _ ->
        reloadRecipes()
    }

    /**
     * The listener is registered and the list is filled at once, so it is populated right away and
     * refreshed on later changes.
     */
    init {
        results.addChangeListener(recipesChangeListener)
        reloadRecipes()
    }

    fun deleteRecipe(key: String) {
        // A missing key makes this a no-op; after the commit, the change listener rebuilds the
        // shared list.
        val recipe = realm.where(StoredRecipe::class.java).equalTo("key",key).findFirst()
        recipe?.let { realm.beginTransaction(); it.deleteFromRealm(); realm.commitTransaction(); }
    }

    private fun reloadRecipes() {
        // The list is cleared and refilled in full, converting every stored row with toRecipe, so
        // entries from earlier loads never remain.
        recipes.clear()
        results.forEach { recipes.add(it.toRecipe()) }
    }

    fun renameRecipe(key: String, newName: String) {
        val recipe = realm.where(StoredRecipe::class.java).equalTo("key",key).findFirst()
        recipe?.let { realm.beginTransaction(); it.name = newName; realm.copyToRealmOrUpdate(it); realm.commitTransaction(); }
    }

    /**
     * Saves the specified recipe to the local database.
     */
    fun saveRecipe(recipe: RecipeStep, name: String) {
        realm.beginTransaction()
        // copyToRealmOrUpdate replaces an existing row with the same primary key instead of adding
        // a second one.
        realm.copyToRealmOrUpdate(StoredRecipe.fromRecipe(recipe, name))
        realm.commitTransaction()
    }

    companion object {
        /**
         * Shared by every repository instance; getRecipes returns this same list, so callers see
         * later reloads, and any change they make affects all users.
         */
        private val recipes = ArrayList<RecipeStep>()

        fun getRecipes(): ArrayList<RecipeStep> = recipes


        fun findRecipe(key: String): RecipeStep? {
            for (recipe in getRecipes()) {
                // Names are compared ignoring case and the first match wins, so "Warm" and "warm"
                // find the same recipe; no match returns null.
                if (recipe.getName().equals(key, ignoreCase = true)) {
                    return recipe
                }
            }
            return null
        }

        fun readRecipe(inputStream: InputStream): RecipeStep?{
            // The reader is not closed here, so the caller keeps ownership of the stream.
            val reader = InputStreamReader(inputStream)
            return GsonProvider.createGson().fromJson(reader, RecipeStep::class.java)
        }


        private fun exportRecipeJson(key: String): String? {
            val recipe = findRecipe(key)
            return if (recipe == null) null else GsonProvider.createGson().toJson(recipe)
        }

        private fun entryName(key: String): String {
            // The first seven characters of the key are dropped before the extension is added: a
            // key "abcdefgSunset" becomes "Sunset.ptgr", and a key of seven characters or fewer
            // gives just ".ptgr".
            return key.drop(7) + ".ptgr"
        }

        /**
         * Creates a json file for the specified recipe.
         * @param isTemp If true, the json is written to a temporary file. If false, it is saved under the recipe's entry name.
         */
        fun getRecipeFile(key: String, isTemp: Boolean = false): File? = exportRecipeJson(key)?.let {
            // When no recipe matches the key this returns null; otherwise the file returned by the
            // MediaFiles call is the result.
            if (isTemp) MediaFiles.writeStringToFile(it, MediaFiles.createTempFile(".ptgr"))
            else MediaFiles.saveStringToDownloads(it, entryName(key))
        }

        /**
         * Saves all recipes in a single zip file.
         */
        fun exportRecipesZip(): File? {
            // The archive is named from the current time with a fixed pattern and the US locale,
            // so its digits and separators do not depend on device settings.
            val archiveName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".ptgrp"

            val recipeFileArray = ArrayList<Pair<String,File>>(getRecipes().size)
            for (recipe in getRecipes()) {
                // Each recipe is first written to its own temporary file, and recipes that cannot
                // be exported are left out of the archive.
                val recipeFile = getRecipeFile(recipe.getName(), true)

                if (recipeFile != null) {
                    recipeFileArray.add(recipe.getName() to recipeFile)
                }
            }
            recipeFileArray.trimToSize()

            // Without a Downloads file nothing is written, and the temporary files are not
            // deleted.
            val archiveFile = MediaFiles.createDownloadsFile(archiveName) ?: return null

            var output: FileOutputStream? = null
            var zipOutput: ZipOutputStream? = null
            var buffer: ByteArray


            try {
                output = FileOutputStream(archiveFile)
                zipOutput = ZipOutputStream(output)
                buffer = ByteArray(2048)

                for (pair in recipeFileArray) {
                    var input: FileInputStream? = null
                    var inputB: BufferedInputStream? = null
                    try {
                        zipOutput.putNextEntry(ZipEntry(entryName(pair.first)))
                        input = FileInputStream(pair.second)
                        inputB = BufferedInputStream(input, 2048)

                        var len = inputB.read(buffer)
                        while (len != -1) {
                            zipOutput.write(buffer, 0, len)
                            len = inputB.read(buffer)
                        }
                        zipOutput.closeEntry()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        inputB?.let { it.closeQuietly() }
                        input?.let { it.closeQuietly() }
                    }
                    // The temporary file is deleted whether or not its entry was written.
                    pair.second.deleteQuietly()
                }
                // finish writes the end of the zip archive; the finally block still closes both
                // streams before archiveFile is returned.
                zipOutput.finish()
                return archiveFile
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                zipOutput?.let { it.closeQuietly() }
                output?.let { it.closeQuietly() }
            }
            return null
        }

        /**
         * Returns the recipe whose name matches the authority of the specified Uri.
         */
        fun findRecipeByUri(uri: Uri): RecipeStep? {
            // The Uri's authority is used as the recipe name; a Uri without an authority makes the
            // !! operator throw NullPointerException.
            return findRecipe(uri.authority!!)
        }
    }
}
