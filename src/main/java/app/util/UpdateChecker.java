/*
 * Checks the Play store for a newer version of the app and, when the lookup succeeds, either
 * starts an immediate or a flexible update flow, chosen by the request code. When an update is
 * already downloaded, or a flexible download finishes later, an indefinite snackbar offers a
 * restart that completes the install. checkForUpdate must run first, because it creates the
 * AppUpdateManager stored in the shared field that the handlers and the snackbar action use.
 */
package app.util;

import android.app.Activity;
import android.content.IntentSender;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import kenneth.iptv.R;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import kotlin.jvm.functions.Function1;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import kotlin.Unit;

import kotlin.jvm.internal.Ref.BooleanRef;

import com.google.android.gms.tasks.Task;

public final class UpdateChecker {
   /**
    * Null until checkForUpdate runs, and replaced on every call.
    */
   private AppUpdateManager appUpdateManager;

   private final void showUpdateSnackbar(Activity activity) {
      final UpdateChecker updateChecker = this;
      // Stays on screen until dismissed, so the user decides when to restart.
      final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.main_layout_container), R.string.update_download_finished, Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_restart, new View.OnClickListener() {
         @Override
         public void onClick(View v){
            onSnackbarActionClicked(updateChecker, v);
         }
      });
      snackbar.show();
   }

   private static final void onSnackbarActionClicked(UpdateChecker checker, View it) {
      // Installs the already downloaded update, which restarts the app.
      checker.appUpdateManager.completeUpdate();
   }

   /**
    * The downloaded check and the availability check are independent, so one result can both show
    * the snackbar and start a flow.
    */
   private static final Unit handleUpdateState(final UpdateChecker checker, final Activity activity, final int requestCode, final BooleanRef updateLaunched, final AppUpdateInfo it) throws IntentSender.SendIntentException {
      if (it.installStatus() == InstallStatus.DOWNLOADED) {
         checker.showUpdateSnackbar(activity);
      }

      // Request code 1 asks for an immediate update, anything else for a flexible one.
      if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
         if (requestCode == 1) {
            if (it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
               checker.appUpdateManager.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, activity, requestCode);
               updateLaunched.element = true;
            }
         } else {
            if (it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
               checker.appUpdateManager.startUpdateFlowForResult(it, AppUpdateType.FLEXIBLE, activity, requestCode);
               updateLaunched.element = true;
            }

            // Registered on the flexible path so the snackbar appears once the background download
            // reaches the downloaded state.
            final InstallStateUpdatedListener installStateUpdatedListener = result -> handleInstallState(checker, activity, result);
            checker.appUpdateManager.registerListener(installStateUpdatedListener);
         }
      }
      return Unit.INSTANCE;
   }

   private static final void handleInstallState(UpdateChecker checker, Activity activity, InstallState it) {
      if (it.installStatus() == InstallStatus.DOWNLOADED) {
         checker.showUpdateSnackbar(activity);
      }

   }

   private static final void invokeListener(final Function1 listener, Object result) {
      listener.invoke(result);
   }

   public final boolean checkForUpdate(final Activity context, final int requestCode) {
      // A mutable box, so the asynchronous listener can set the flag from inside the lambda.
      final BooleanRef updateLaunched = new BooleanRef();
      AppUpdateManager manager = AppUpdateManagerFactory.create(context);
      this.appUpdateManager = manager;

      final Task appUpdateInfoTask = manager.getAppUpdateInfo();
      // Catches the exception that startUpdateFlowForResult may throw, so a failed launch leaves
      // the flag false.
      final Function1 listener = result -> {
         try {
            return handleUpdateState(this, context, requestCode, updateLaunched, (AppUpdateInfo) result);
         } catch (IntentSender.SendIntentException e) {
            // The store could not start the update flow: nothing is launched.
            e.printStackTrace();
            return Unit.INSTANCE;
         }
      };
      // Only success is handled; if the info task fails, no flow starts and no snackbar is shown.
      appUpdateInfoTask.addOnSuccessListener(o -> invokeListener(listener, o));

      // Gives the flag's value at the moment of return; the success listener sets it only when the
      // info task completes.
      return updateLaunched.element;
   }
}
