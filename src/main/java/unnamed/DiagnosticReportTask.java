/*
 * A Page that reports a throwable and context messages to the server as a form request.
 * createScreen builds the request and shows a ProgressPage while it runs; this object is the
 * request's callback. On success the current page is popped and a confirmation panel is shown. On
 * error the page is popped and the throwable goes to the active nav app.
 */
package unnamed;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.sys.Platform;

import java.util.Vector;

public final class DiagnosticReportTask extends Page implements ResultCallback {

   private boolean async = false;
   private Page owner = null;
   private ProgressPage activity = null;
   /**
    * Shared by every instance, so timings from earlier reports set the average and maximum given
    * to each new ProgressPage.
    */
   private static TimingStats taskGateway = new TimingStats();
   private Throwable cause = null;
   private Vector details;

   
   public DiagnosticReportTask(Page page, Throwable throwable,
  		 		Vector messages, boolean newAsync){

      super(Resources.translate("TXT_YES"), MenuItem.FLAG_LEFT |
         MenuItem.FLAG_SECONDARY);
      owner = page; 
      cause = throwable;
      details = messages;
      async = newAsync; 
   }


   public final ContainerPanel createScreen() {
      // The request is rebuilt each time the screen is created, with this page as callback so the
      // reply comes back to onSuccess or onError.
      Loadable task = buildReportRequest(this, owner, cause, details, async);
      activity = new ProgressPage(task, taskGateway.getAverage(),
         taskGateway.getMax());
      return activity; 
   }

   
   public final void onSuccess(Object result) {
      // activity is still null if onSuccess runs before createScreen, and then no timing sample is
      // recorded.
      if (activity != null) {
         taskGateway.addSample(activity.finishTask());
      }
      PageManager.popPage();
      PagedListPanel panel = new PagedListPanel(
         Resources.translate("TXT_REPORT_DIAGNOSTIC_SUCCEEDED"),BACK_COMMAND);
      PageManager.getNavApp().showScreen(panel);
   }
   
   
   public final void onError(Throwable ex) {
     PageManager.popPage();
     Platform.getActiveNavApp().handleError(ex);
   }

   
   private static Loadable buildReportRequest (ResultCallback callback,
      MenuItem page, Throwable ex, Vector messages, boolean newAsync){
         // The body is form-encoded: activityType first, then repeated message fields with the
         // throwable's text always first. An encode failure is swallowed, which leaves that
         // message field empty.
         StringBuffer params = new StringBuffer();
         params.append("activityType=debug");
         params.append("&message=");
         try {
             GeoUtil.urlEncode(ex.toString(), params);
         } catch (Exception ignore) {
         }

         // A Page sends one message per element of messages, so messages must then be non-null; any
         // other item sends only its class name.
         if (page instanceof Page) {
               for (int i = 0; i < messages.size(); i++) {
                  params.append("&message=");
                  try {
                      GeoUtil.urlEncode(
                         messages.elementAt(i).toString(), params);
                  } catch (Exception ignoreOther) {
                  }

               }
        } else {
   				params.append("&message=");
                try {
                        GeoUtil.urlEncode(
                                		page.getClass().getName(), params);
                } catch (Exception ignoreMe) {
                }
        }      
   	    // The last field records the async flag, e.g. "&message=async:%20false", where %20 is an
   	    // encoded space.
   	    params.append("&message=");
        params.append("async:%20");
        params.append(newAsync);
        FormRequest request = new FormRequest(params.toString(), callback);
        request.setNotifyOnSuccess(true);
        return request;
   }
}
