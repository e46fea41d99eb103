/*
 * Runs the owner's handler, then reports completion to the owner through TaskHost.
 */
package unnamed;

final class BackgroundTask implements Runnable
{
	private final TaskHost owner;

	BackgroundTask(TaskHost owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		TaskHost.getHandler(owner).handle();
		TaskHost.taskFinished(owner);
	}
}
