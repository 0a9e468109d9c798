/**
 * Button listener that does nothing and always refuses a press.
 */
public final class NullHandler implements ButtonListener
{
	public final void onPress()
	{
	}

	public final boolean canPress()
	{
		return false;
	}
}
