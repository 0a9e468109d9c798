/**
 * Scene contract: load, unload, pause, resume, a loaded check and per-frame work.
 */
public abstract class Screen
{
	public abstract void pause();

	public abstract void unload();

	public abstract void frame( int p_level );

	public abstract void resume();

	public abstract void load();

	public abstract boolean isLoaded();
}
