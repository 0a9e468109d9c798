/**
 * Builds a tree of UI elements linked by parent, child and sibling pointers, and walks it to
 * activate, deactivate, tick and move focus. The first three walks reach only enabled children,
 * each of which recurses into its own. Focus search walks depth-first from the starting widget,
 * ignoring isEnabled and wrapping through the root. It stops at the first unlocked focusable
 * Button and unfocuses each other Button it passes. Direction and start point live in static
 * fields, so one search runs at a time.
 */
public abstract class Widget {
	public Widget parent = null;
	public Widget firstChild = null;
	public Widget lastChild = null;
	public Widget nextSibling = null;
	public Widget prevSibling = null;

	public abstract boolean isEnabled();

	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getX();
	public abstract int getY();

	public abstract void setWidth( int width );
	public abstract void setHeight( int height );

	/**
	 * The chain is locked once per activated widget: a parent with two enabled children locks it
	 * three times, and deactivate unlocks the same count while enabled flags are unchanged.
	 */
	public void activate( InputChain chain ) {
		forward = true;
		if ( chain != null ) {
			chain.lock();
		}

		Widget currentChild = firstChild;
		while ( currentChild != null ) {
			if ( currentChild.isEnabled() ) {
				currentChild.activate( chain );
			}

			currentChild = currentChild.nextSibling;
		}
	}

	public void deactivate( InputChain chain ) {
		if ( chain != null ) {
			chain.unlock();
		}

		Widget currentChild = firstChild;
		while ( currentChild != null ) {
			if ( currentChild.isEnabled() ) {
				currentChild.deactivate( chain );
			}

			currentChild = currentChild.nextSibling;
		}
	}

	public void tick() {
		Widget currentChild = this.firstChild;

		while ( currentChild != null ) {
			if ( currentChild.isEnabled() ) {
				currentChild.tick();
			}

			currentChild = currentChild.nextSibling;
		}
	}

	/**
	 * Inserts at the front, so adding A then B gives firstChild B and lastChild A. The child's old
	 * links are overwritten, not unlinked.
	 */
	public final void addChild( Widget child ) {
		if ( firstChild == null ) {
			child.parent = this;
			child.nextSibling = null;
			child.prevSibling = null;
			firstChild = child;
			lastChild = child;
		} else {
			child.parent = this;
			child.nextSibling = firstChild;
			child.prevSibling = null;
			firstChild.prevSibling = child;
			firstChild = child;
		}
	}

	// Traversal direction: true while descending, false while climbing back to a parent
	private static boolean forward = true;
	// Widget where the searchStart focus search started
	private static Widget searchStart = null;

	public final Button moveFocusForward() {
		searchStart = this;
		forward = true;
		return findForward( true );
	}

	/**
	 * skipCheck lets the first step examine searchStart itself, so a focusable unlocked start
	 * Button returns itself. Reaching searchStart again later ends the search with null.
	 */
	public final Button findForward( boolean skipCheck ) {
		if ( searchStart == this && !skipCheck )
			return null;

		if ( forward ) {
			if ( this instanceof Button ) {
				if ( !( ( Button ) this ).locked && ( ( Button ) this ).isFocusable() ) {
					( ( Button ) this ).focus();
					return ( Button ) this;
				} else {
					( ( Button ) this ).unfocus();
				}
			}

			if ( firstChild != null ) {
				return firstChild.findForward( false );
			} else if ( nextSibling != null ) {
				return nextSibling.findForward( false );
			} else if ( parent != null ) {
				forward = false;
				return parent.findForward( false );
			}

			return null;
		}

		// When climbing, a widget with a next sibling resumes descent there, and the root restarts
		// descent from itself, which wraps the search.
		if ( parent == null ) {
			forward = true;
			return findForward( false );
		} else if ( nextSibling == null ) {
			return parent.findForward( false );
		}

		forward = true;
		return nextSibling.findForward( false );
	}

	public final Button moveFocusBack() {
		searchStart = this;
		forward = true;
		return findBack( true );
	}

	/**
	 * Mirrors findForward using lastChild and prevSibling, so children are visited last to first.
	 */
	public final Button findBack( boolean skipCheck ) {
		if ( searchStart == this && !skipCheck ) {
			return null;
		}

		if ( forward ) {
			if ( this instanceof Button ) {
				if ( !( ( Button ) this ).locked && ( ( Button ) this ).isFocusable() ) {
					( ( Button ) this ).focus();
					return ( Button ) this;
				} else {
					( ( Button ) this ).unfocus();
				}
			}

			if ( lastChild != null ) {
				return lastChild.findBack( false );
			} else if ( prevSibling != null ) {
				return prevSibling.findBack( false );
			} else if ( parent != null ) {
				forward = false;
				return parent.findBack( false );
			}

			return null;
		}

		if ( parent == null ) {
			forward = true;
			return findBack( false );
		} else if ( prevSibling == null ) {
			return parent.findBack( false );
		}

		forward = true;
		return prevSibling.findBack( false );
	}
}
