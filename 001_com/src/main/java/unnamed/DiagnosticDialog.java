/*
 * A command that, when its screen is created, builds a URL-encoded debug report from a failure and
 * extra messages, and posts it with itself as the result listener. It then shows a ProgressBar
 * whose expected duration comes from timing statistics shared by all instances. On success it
 * records the elapsed time, pops the bar and shows a success message. On error it pops the bar and
 * hands the error to the navigation app. createScreen must run before onResult2 for a timing
 * sample to be recorded.
 */
package unnamed;

import java.util.Vector;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MessageScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.SysModule;

public final class DiagnosticDialog extends BaseCommand implements ResultListener {
  private Vector messages;
  private boolean includeDetails = false;
  private BaseCommand parentScreen = null;
  private ProgressBar reportTask = null;
  /**
   * This is static, so average and maximum report times build up across every dialog and seed each
   * new progress bar.
   */
  private static TimingStats reportChannel = new TimingStats();
  private Throwable failure = null;

  public DiagnosticDialog(BaseCommand screen, Throwable error,
                          Vector flags, boolean deep) {
    super(Resources.translate("TXT_YES"),
        NestedContext.FLAG_EIGHT | NestedContext.FLAG_TWO);
    parentScreen = screen;
    failure = error;
    messages = flags;
    includeDetails = deep;
  }

  public final ListScreen createScreen() {

    NetRequest request = buildReportRequest(this, parentScreen, failure, messages, includeDetails);

    reportTask = new ProgressBar(request, reportChannel
        .getAverageTime(), reportChannel.getMaxTime());

    return reportTask;
  }

  public final void onResult2(Object result) {
    if (reportTask != null) {
      // reportTask is still null if createScreen never ran, so no sample is added.
      reportChannel.addSample(reportTask.finishAndGetValue());
    }
    ScreenManager.popBar();
    MessageScreen reporter = new MessageScreen(Resources
        .translate("TXT_REPORT_DIAGNOSTIC_SUCCEEDED"), BaseCommand.defaultAction);
    ScreenManager.getNavigator().show(reporter);
  }

  public final void onError(Throwable e) {
    ScreenManager.popBar();
    SysModule.getNavApp().handleError(e);
  }

  /**
   * Produces a body such as
   * activityType=debug&message=<error>&message=<msg>...&message=async:%20true, where each value is
   * URL-encoded into the shared buffer.
   */
  private static NetRequest buildReportRequest(ResultListener caller,
      NestedContext context, Throwable error, Vector messages, boolean full) {
    StringBuffer stringBuffer = new StringBuffer(
        "activityType=debug");
    int i;

    // Adding a message that contains the exception.
    stringBuffer.append("&message=");
    // An exception here, including one from a null error, is swallowed and leaves this message
    // field empty.
    try {
      UnitFormat.urlEncode(error.toString(), stringBuffer);
    } catch (Exception e) {
    }

    // Add any other messages.
    if (context instanceof BaseCommand) {
      // Each element is sent through toString as its own message field. For a context that is not
      // a command, only its class name is sent and the messages are left out.
      for (i = 0; i < messages.size(); i++) {
        stringBuffer.append("&message=");
        try {
          UnitFormat.urlEncode(messages.elementAt(i).toString(),
              stringBuffer);
        } catch (Exception e) {
        }
      }
    } else {
      stringBuffer.append("&message=");
      try {
        UnitFormat.urlEncode(context.getClass().getName(),
            stringBuffer);
      } catch (Exception e) {
      }
    }

    // Include a message telling whether running async
    stringBuffer.append("&message=");
    // %20 is an already-encoded space, and the boolean is added as true or false.
    stringBuffer.append("async:%20");
    stringBuffer.append(full);

    PostRequest netIO = new PostRequest(stringBuffer
        .toString(), caller);
    return netIO;
  }
}
