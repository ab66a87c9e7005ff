// Stand-in for kotterknife's bindView (a source file that is not published to any registry here):
// a lazy, read-only property delegate that finds a view by id the first time the property is read
// and keeps it. Offered for the receivers the app uses: Activity, View and the support library's
// RecyclerView.ViewHolder (it searches the holder's itemView). A missing view throws
// IllegalStateException naming the id and the property.
package kotterknife

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    LazyView(id) { activity: Activity -> activity.findViewById<View>(id) }

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    LazyView(id) { view: View -> view.findViewById<View>(id) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyView(id) { holder: RecyclerView.ViewHolder -> holder.itemView.findViewById<View>(id) }

private class LazyView<in T, out V : View>(
    private val id: Int,
    private val finder: (T) -> View?
) : ReadOnlyProperty<T, V> {

    private var view: View? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val found = view ?: finder(thisRef)?.also { view = it }
            ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
        @Suppress("UNCHECKED_CAST")
        return found as V
    }
}
