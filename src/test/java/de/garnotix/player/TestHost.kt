package de.garnotix.player

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the launcher's intent for this package, as a user does. */
fun launchMain(): ActivityController<MainActivity> {
  val context = RuntimeEnvironment.getApplication()
  val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The view the activity set as its content. */
fun contentOf(activity: Activity): View =
  activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** Delivers what was posted to the main thread, local broadcasts included. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
