// a connector that moves or aims a camera after a target node
public abstract class CameraBehavior extends Connector {
 public GraphNode target;
 public Camera camera;

 public CameraBehavior( GraphNode target, Camera camera ) {
  this.target = target;
  this.camera = camera;
 }

 public boolean isActive() {
  return target != null && camera != null;
 }

 // brings the target's world transform up to date: from the top of its tree,
 // unless that tree is the one the camera hangs in (which is refreshing now)
 protected final void refreshTarget() {
  GraphNode top = target;
  while ( top.owner != null ) top = top.owner;
  GraphNode camTop = camera;
  while ( camTop.owner != null ) camTop = camTop.owner;
  if ( top != camTop ) {
   top.refresh( false );
  } else {
   target.refresh( false );
  }
 }
}
