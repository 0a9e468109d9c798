/**
 * Holds a growing list of InputChain pages, updates the one at currentIndex in draw, and passes it
 * navigation, fire and soft-key input. goTo only records pendingIndex; once the current page sets
 * actionDone, draw resets that page and switches to it. showPage switches and resets at once.
 * rotation is a shared orientation value that menu items read.
 */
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
    // If no goTo came since showPage, pendingIndex equals currentIndex and the same page is simply
    // reset.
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
  InputChain[] larger = new InputChain[ screens.length + 1 ];
  for ( int i = 0; i < screens.length; i++ ) {
   larger[ i ] = screens[ i ];
  }
  larger[ screens.length ] = screen;
  screens = larger;
 }
 
 public final void focusPrevious() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].moveUp();
  }
 }
   
 public final void focusNext() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].moveDown();
  }
 }
   
 public final void select() {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].requestFire();  }
 }
   
 public final void pick( short slot ) {
  if ( screens != null && currentIndex < screens.length ) {
   screens[ currentIndex ].requestSoftKey( slot );
  }
 }

 public final void goTo( int idx ) {
  // An unknown target falls back to page 0.
  if ( screens == null || idx >= screens.length ) {
   pendingIndex = 0;
   return;
  }
  pendingIndex = idx;
 }
 
 public final void showPage( int idx ) {
  if ( screens != null && idx < screens.length ) {
   currentIndex = idx;
   pendingIndex = idx; // actions on this page come back to it
   screens[ currentIndex ].reset();
  }
 }
}
