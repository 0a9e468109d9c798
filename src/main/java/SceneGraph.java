/**
 * A node group that also holds Connector objects. refresh rebuilds the world transform when dirty
 * or forced and refreshes every child. It then resets the bounds to a zero-radius sphere at the
 * node's own position and merges in each child's bounds. With connectors present, that update runs
 * first, then every active connector is applied from last to first. The update block after them
 * repeats only if forced or if the bounds were flagged dirty again.
 */
public final class SceneGraph
 extends
 NodeGroup {
 /**
  * Null until the first addChild; each add copies the entries into an array one longer.
  */
 public Connector[] connectors = null;
	
 public SceneGraph( String name ) { super( name ); }

 public final void addChild( Connector child ) {
  if ( connectors == null ) {
   connectors = new Connector[ 1 ];
   connectors[ 0 ] = child;
   return;
  }
  Connector[] grown = new Connector[ connectors.length + 1 ];
  System.arraycopy( connectors, 0, grown, 0, connectors.length );
  grown[ connectors.length ] = child;
  connectors = grown;
 }

 public final void refresh( boolean force ) {
  if ( connectors != null ) {
   if ( boundsDirty || force ) {
    if ( transformDirty || force ) {
     if ( parent != null ) { worldTransform = parent.worldTransform.multiply( localTransform, worldTransform ); }
     else { worldTransform.set( localTransform ); }
    }
    GraphNode o = firstChild; // update children
    while ( o != null ) {
     // Children rebuild when this node's transform changed, since their world transforms are
     // derived from it.
     o.refresh( transformDirty || force );
     o = o.next;
    }
    bounds.set( worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0 );
    GraphNode child = firstChild; // calculate bounds
    while ( child != null ) {
     bounds.merge( child.bounds );
     child = child.next;
    }

    boundsDirty = false;
    transformDirty = false;
   }
   
   for ( int i = connectors.length - 1; i >= 0; i-- ) {
    if ( connectors[ i ].isActive() ) {
     connectors[ i ].apply();
    }
   }
  }

  if ( boundsDirty || force ) {
   if ( transformDirty || force ) {
    if ( parent != null ) { worldTransform = parent.worldTransform.multiply( localTransform, worldTransform ); }
    else { worldTransform.set( localTransform ); }
   }
   GraphNode o = firstChild;
   while ( o != null ) {
    o.refresh( transformDirty || force );
    o = o.next;
   }
   bounds.set( worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0 );
   GraphNode child = firstChild;
   while ( child != null ) {
    bounds.merge( child.bounds );
    child = child.next;
   }
   boundsDirty = false;
   transformDirty = false;
  }
 }
}
