import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// binds the 3d renderer to the frame's lcdui Graphics and releases it again
public final class Loader {
 public int hints;

 private Loader() {}

 /**
  * Must run before begin(): stores the Graphics3D instance that begin and end use.
  */
 public static Loader create() {
  RenderContext.renderer = Graphics3D.getInstance();
  return new Loader();
 }

 public final void begin( Graphics g ) {
  if ( RenderContext.renderer.getTarget() != null ) { // a frame that never reached end()
   RenderContext.renderer.releaseTarget();
  }
  // hints are read at each bind.
  RenderContext.renderer.bindTarget( g, true, hints );
 }

 public final void end() {
  RenderContext.renderer.releaseTarget();
 }
}
