public final class NullHandler implements ButtonListener
{
	public final void stop()
	{
	}

	public final boolean isFinished()
	{
		return false;
	}
}
