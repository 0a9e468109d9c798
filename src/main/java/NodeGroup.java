// scene node holding a list of child nodes; its bounds enclose its origin and its children
public class NodeGroup extends GraphNode {
 public GraphNode firstChild = null;

 public NodeGroup( String name ) { super( name ); }
 public NodeGroup() { super( "<NodeGroup>" ); }

 // new children go in front: a shared node added first to several groups keeps next == null
 public final void addChild( GraphNode child ) {
  child.parent = this;
  child.owner = this;
  child.next = firstChild;
  firstChild = child;
  // Marks the child so the next refresh of this group recomputes its world transform from this
  // group's transform.
  child.transformDirty = true;
  markChanged();
 }

 public void refresh( boolean force ) {
  if ( boundsDirty || transformDirty || force ) {
   // Children's world transforms are built from this node's, so they are forced to recompute
   // whenever this node moved or the caller forced it.
   boolean moved = transformDirty || force;
   if ( moved ) {
    if ( parent != null ) { worldTransform = parent.worldTransform.multiply( localTransform, worldTransform ); }
    else { worldTransform.set( localTransform ); }
   }
   GraphNode o = firstChild;
   while ( o != null ) {
    // Children are refreshed before the bounds are rebuilt, so their bounds are current when
    // merged below.
    o.refresh( moved );
    o = o.next;
   }
   // The bounds start as a point at this node's world origin (radius 0) and grow to enclose every
   // child's bounds.
   bounds.set( worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0 );
   o = firstChild;
   while ( o != null ) {
    bounds.merge( o.bounds );
    o = o.next;
   }
   boundsDirty = false;
   transformDirty = false;
  }
 }

 public void render( Camera camera, Game game ) {
  // An invisible group skips its whole subtree.
  if ( visible ) {
   GraphNode o = firstChild;
   while ( o != null ) {
    o.render( camera, game );
    o = o.next;
   }
  }
 }

 public String describe( String indent, int depth ) {
  StringBuffer b = new StringBuffer();
  // Each depth level indents the line by two spaces.
  for ( int i = 0; i < depth; i++ ) {
   b.append( "  " );
  }
  b.append( indent ).append( name ).append( " |\t" )
   .append( bounds.center.x ).append( "\t\t" )
   .append( bounds.center.y ).append( "\t\t" )
   .append( bounds.center.z ).append( "\t\t" )
   .append( bounds.radius ).append( "\n" );
  GraphNode o = firstChild;
  while ( o != null ) {
   b.append( o.describe( indent, depth + 1 ) );
   o = o.next;
  }
  return b.toString();
 }
}
