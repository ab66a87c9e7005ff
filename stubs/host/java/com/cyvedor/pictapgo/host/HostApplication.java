// Stand-in for a new app process. On a device each start of the app is a new process, so its
// singletons start empty; Robolectric runs every test and the start in one JVM, where Picasso's
// process-wide singleton would outlive the Application that built it. This Application, named in
// robolectric.properties, forgets that singleton before the app's own onCreate builds a new one.
package com.cyvedor.pictapgo.host;

import com.cyvedor.pictapgo.PicTapGoApp;
import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

public class HostApplication extends PicTapGoApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        super.onCreate();
    }
}
