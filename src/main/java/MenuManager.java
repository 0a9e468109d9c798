public final class MenuManager {
 public static short rotation;
 
 private InputChain[] screens = null;
 public int currentIndex = 0;
 private int pendingIndex = 0;
   
 public final void activateFirst() {
  if ( screens != null ) {
   screens[ 0 ].reset();
  }
 }
   
 public final void draw() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].update();
   if (screens[ currentIndex ].actionDone) {
    screens[ pendingIndex ].reset();
	currentIndex = pendingIndex; // action finished - continue
   }
  }
 }

 public final void addPage( InputChain screen ) {
  if ( screens == null ) {
   screens = new InputChain[ 1 ];
   screens[ 0 ] = screen;
   return;
  }
  InputChain[] screens_2 = new InputChain[ screens.length + 1 ];
  for ( int i = 0; i < screens.length; i++ ) {
   screens_2[ i ] = screens[ i ];
  }
  screens_2[ screens.length ] = screen;
  screens = screens_2;
 }
 
 public final void enterCurrent() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].goForward();
  }
 }
   
 public final void drawCurrent() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].goBack();
  }
 }
   
 public final void select() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].requestMove();  }
 }
   
 public final void pick( short keycode ) {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].requestSlot( keycode );
  }
 }

 public final void goTo( int idx ) {
  if ( screens == null || idx >= screens.length ) {
   pendingIndex = 0;
   return;
  }
  pendingIndex = idx;
 }
 
 public final void setMode( int idx ) {
  if ( screens != null && idx < screens.length ) {
   currentIndex = idx;
   pendingIndex = idx; // actions on this page come back to it
   screens[ currentIndex ].reset();
  }
 }
}
