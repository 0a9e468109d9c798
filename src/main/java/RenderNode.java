// scene node with a bounding sphere scaled by the world transform
public abstract class RenderNode
 extends GraphNode {
 public int scale = 0;
 
 public RenderNode( String name ) { super( name ); }
 public RenderNode() {}
 
 public void refresh( boolean force ) {
  if ( transformDirty || force ) {
   if ( parent != null ) { worldTransform = parent.worldTransform.multiply( localTransform, worldTransform ); }
   else { worldTransform.set( localTransform ); }

   int[] axes = worldTransform.m;
   // The radius is the largest absolute value among m[0], m[1] and m[2], times scale, shifted down
   // by 12: m[0]=4096 with scale 50 gives 4096*50>>12 = 50. With the default scale of 0 the radius
   // is 0.
   int r = Math.max( Math.max( Math.abs( axes[0] ), Math.abs( axes[1] ) ), Math.abs( axes[2] ) );
   r *= scale;
   r >>= 12;
   bounds.set( worldTransform.getX(), worldTransform.getY(), worldTransform.getZ(), r );

   transformDirty = false; // calculated world matrix - not dirty anymore
   boundsDirty = false;		
  }
 }
 
 public final String describe( String indent, int depth ) {
  // Each depth level appends two spaces to indent, so depth 2 adds four spaces before the name,
  // the center x, y and z, and the radius.
  for ( int i = 0; i < depth; i++ ) {
   indent = new StringBuffer().append( indent ).append( "  " ).toString();
  }
  return new StringBuffer().append( indent ).append( name )
   .append( " |\t" )
   .append( bounds.center.x ).append( "\t\t" )
   .append( bounds.center.y ).append( "\t\t" )
   .append( bounds.center.z ).append( "\t\t" )
   .append( bounds.radius ).append( "\n" ).toString();
 }
}
