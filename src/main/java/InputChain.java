/**
 * Routes menu input through a chain of widgets. The first registered widget is the head, later
 * ones become its children, and Slot widgets are also indexed by soft key. Navigation and select
 * calls act only once update has counted the cooldown below zero. A fire or soft-key request
 * deactivates the head and is carried out by update after every lock is released.
 */
public final class InputChain {

	private Widget head;
	private Button focused;
	private int lockCount;
	private boolean pendingFire;
	private boolean pendingSoftKey;
	private short pendingSlot;
	public boolean actionDone;
	/**
	 * Each accepted input sets this to 5 and update decrements it, so the next input is accepted
	 * after six more updates (5 down to -1).
	 */
	private int timer;
	private Slot[] slots;
	public Callback callback;

	public InputChain() {
		this.callback = null;
		this.head = null;
		this.focused = null;
		this.lockCount = 0;
		this.pendingFire = false;
		this.pendingSoftKey = false;
		this.pendingSlot = 0;
		this.actionDone = false;
		this.timer = 5;
		this.slots = new Slot[3];
		this.slots[0] = this.slots[1] = this.slots[2] = null;
	}

	public final void register(Widget widget) {
		if (this.head == null) {
			this.head = widget;
		} else {
			this.head.addChild(widget);
		}
		if (widget instanceof Slot) {
			// softKey indexes a three-element array, so it must be 0, 1 or 2.
			this.slots[((Slot) widget).softKey] = (Slot) widget;
		}
	}

	/**
	 * Nested locks are counted, and a pending action waits in update until unlock has balanced
	 * each one.
	 */
	public final void lock() {
		this.lockCount++;
	}

	public final void unlock() {
		this.lockCount--;
	}

	public final void reset() {
		this.lockCount = 0;
		this.pendingFire = false;
		this.pendingSoftKey = false;
		this.actionDone = false;
		this.timer = 5;
		if (this.head != null) {
			this.head.activate(this);
			this.focused = this.head.moveFocusForward();
		}
	}

	public final void moveDown() {
		if (this.timer < 0) {
			Button next = null;
			if (this.head != null && this.focused != null) {
				next = this.focused.moveFocusForward();
				if (next != null) {
					this.focused = next;
				} else {
					this.focused.handleEdge();
				}
			}
			if (this.callback != null) {
				this.callback.onBack();
			}
			this.timer = 5;
		}
	}

	public final void moveUp() {
		if (this.timer < 0) {
			Button next = null;
			if (this.head != null && this.focused != null) {
				next = this.focused.moveFocusBack();
				if (next != null) {
					this.focused = next;
				} else {
					this.focused.handleEdge();
				}
			}
			if (this.callback != null) {
				this.callback.onForward();
			}
			this.timer = 5;
		}
	}

	public final void requestFire() {
		if (this.timer < 0) {
			if (this.head != null && this.focused != null && !this.pendingFire && !this.pendingSoftKey) {
				this.head.deactivate(this);
				this.pendingFire = true;
				this.timer = 5;
			}
		}
	}

	public final void requestSoftKey(short index) {
		if (this.timer < 0) {
			if (this.head != null && this.slots[index] != null && !this.pendingFire && !this.pendingSoftKey) {
				this.head.deactivate(this);
				this.pendingSoftKey = true;
				this.pendingSlot = index;
				this.timer = 5;
			}
		}
	}

	public final void update() {
		this.timer--;

		// Requests are refused while either flag is set, so at most one action is pending.
		// Clearing both flags before firing keeps the action from repeating on the next update.
		if (this.pendingFire && this.lockCount == 0) {
			this.pendingFire = false;
			this.pendingSoftKey = false;
			this.actionDone = true;
			this.focused.fire();
		} else if (this.pendingSoftKey && this.lockCount == 0) {
			this.pendingFire = false;
			this.pendingSoftKey = false;
			this.actionDone = true;
			this.slots[this.pendingSlot].fire();
		} else {
			this.head.tick();
		}
	}
}
