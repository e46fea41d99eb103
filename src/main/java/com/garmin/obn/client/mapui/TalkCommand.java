/*
 * Speaks a piece of text as a menu page. If a sample for the text is already cached, it plays at
 * once and no screen is returned. Otherwise a SoundQuery fetch starts with this page as its
 * callback, and a progress page is shown whose expected time comes from earlier fetches. onSuccess
 * plays the first fetched sample, and both onSuccess and onError log or finish and then call
 * showScreen(null).
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.SoundQuery;
import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleCache;
import com.garmin.obn.client.snd.SampleGroup;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.Loadable;
import com.garmin.obn.client.sys.Logger;
import unnamed.ResultCallback;

/**
 * Menu command to read text-to-speech data.
 *
 */
public final class TalkCommand extends Page implements ResultCallback
{
	/**
	 * The tts text for the cue wav.
	 */
	private String talkText = "";

	/**
	 * Picks the playback call: -1 selects play(), and any other value selects replay(); the
	 * constructor sets it to -1.
	 */
	private int looping = 0;

	/**
	 * Progress page shown while the speech is fetched.
	 */
	private ProgressPage progressPage = null;

	/**
	 * Tuning parameters.
	 */
	private static TimingStats ttsConfig = new TimingStats();

	/**
	 * Read a cue.
	 */
	public TalkCommand(String talkText)
	{
		super(Resources.translate("TXT_TALK"), MenuItem.FLAG_PRIMARY);
		this.talkText = talkText;
		looping=-1;
	}



	/**
	 * Start playing the cue.
	 */
	public final ContainerPanel createScreen()
	{
		// The cache is keyed by the text itself, so identical text reuses one sample without a
		// fetch.
		if(SampleCache.getInstance().contains(talkText))
		{
			Sample sample = SampleCache.getInstance().get(talkText);
			if( looping!=-1)
			{
				sample.replay();
			}
			else
			{
				sample.play();
			}
			return null;
		}
		else{


		// On a miss, SoundQuery is asked for this one text, and the result arrives in onSuccess or
		// onError.
		Loadable loadable = SoundQuery.create(this, new String[] {talkText});

		// The static ttsConfig is shared by every TalkCommand, so the estimate reflects all
		// earlier fetches.
		progressPage = new ProgressPage(loadable, ttsConfig.getAverage(), ttsConfig.getMax());
		return progressPage;
		}
	}

	public final void onSuccess(Object response)
	{
		if (progressPage != null)
		{
			// Feeds the elapsed time back as a new sample, so later progress pages adjust their
			// estimate.
			ttsConfig.addSample(progressPage.finishTask());
		}

		if (response != null && response instanceof SampleGroup)
		{
			try
			{
				final Sample[] samples;
				// Only the first sample is played; an empty array throws here, and the catch logs
				// it.
				if ((samples = ((SampleGroup)response).getSamples()) != null)
				{
					if(looping!=-1)
					{

						samples[0].replay();
					}
					else
					{
						samples[0].play();
					}
				}
			}
			catch (Exception ex)
			{
				Logger.getInstance().info(ex.getMessage());
			}
		}
		PageManager.getNavApp().showScreen(null);
	}
	public final void onError(Throwable exn)
	{
		Logger.getInstance().info(exn.getMessage());
		PageManager.getNavApp().showScreen(null);
	}

 }
