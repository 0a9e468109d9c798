public final class SceneGraph
 extends
 NodeGroup {
 public Connector[] connectors = null;
	
 public SceneGraph( String name ) { super( name ); }

 public final void addChild( Connector child ) {
  if ( connectors == null ) {
   connectors = new Connector[ 1 ];
   connectors[ 0 ] = child;
   return;
  }
  Connector[] c_2 = new Connector[ connectors.length + 1 ];
  System.arraycopy( connectors, 0, c_2, 0, connectors.length );
  c_2[ connectors.length ] = child;
  connectors = c_2;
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
     o.refresh( transformDirty || force );
     o = o.next;
    }
    bounds.set( worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), 0 );
    GraphNode b_p = firstChild; // calculate bounds
    while ( b_p != null ) {
     bounds.merge( b_p.bounds );
     b_p = b_p.next;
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
   GraphNode b_p = firstChild;
   while ( b_p != null ) {
    bounds.merge( b_p.bounds );
    b_p = b_p.next;
   }
   boundsDirty = false;
   transformDirty = false;
  }
 }
}
