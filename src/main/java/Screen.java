public abstract class Screen
{
	public abstract void update();

	public abstract void paint();

	public abstract void setLevel( int p_level );

	public abstract void release();

	public abstract void reset();

	public abstract boolean isDone();
}
