import javax.microedition.m3g.Graphics3D;

// the renderer shared by the nodes that draw themselves
public final class RenderContext {
 public static Graphics3D renderer;

 private RenderContext() {}
}
