public final class InputChain {

	private Widget head;
	private Button current;
	private int lockCount;
	private boolean pendingMove;
	private boolean pendingSelect;
	private short selectedSlot;
	public boolean actionDone;
	private int timer;
	private Slot[] slots;
	public Callback callback;

	public InputChain() {
		this.callback = null;
		this.head = null;
		this.current = null;
		this.lockCount = 0;
		this.pendingMove = false;
		this.pendingSelect = false;
		this.selectedSlot = 0;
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
			this.slots[((Slot) widget).zIndex] = (Slot) widget;
		}
	}

	public final void lock() {
		this.lockCount++;
	}

	public final void unlock() {
		this.lockCount--;
	}

	public final void reset() {
		this.lockCount = 0;
		this.pendingMove = false;
		this.pendingSelect = false;
		this.actionDone = false;
		this.timer = 5;
		if (this.head != null) {
			this.head.activate(this);
			this.current = this.head.moveFocusForward();
		}
	}

	public final void goBack() {
		if (this.timer < 0) {
			Button next = null;
			if (this.head != null && this.current != null) {
				next = this.current.moveFocusForward();
				if (next != null) {
					this.current = next;
				} else {
					this.current.handleEdge();
				}
			}
			if (this.callback != null) {
				this.callback.onBack();
			}
			this.timer = 5;
		}
	}

	public final void goForward() {
		if (this.timer < 0) {
			Button next = null;
			if (this.head != null && this.current != null) {
				next = this.current.moveFocusBack();
				if (next != null) {
					this.current = next;
				} else {
					this.current.handleEdge();
				}
			}
			if (this.callback != null) {
				this.callback.onForward();
			}
			this.timer = 5;
		}
	}

	public final void requestMove() {
		if (this.timer < 0) {
			if (this.head != null && this.current != null && !this.pendingMove && !this.pendingSelect) {
				this.head.deactivate(this);
				this.pendingMove = true;
				this.timer = 5;
			}
		}
	}

	public final void requestSlot(short index) {
		if (this.timer < 0) {
			if (this.head != null && this.slots[index] != null && !this.pendingMove && !this.pendingSelect) {
				this.head.deactivate(this);
				this.pendingSelect = true;
				this.selectedSlot = index;
				this.timer = 5;
			}
		}
	}

	public final void update() {
		this.timer--;

		if (this.pendingMove && this.lockCount == 0) {
			this.pendingMove = false;
			this.pendingSelect = false;
			this.actionDone = true;
			this.current.fire();
		} else if (this.pendingSelect && this.lockCount == 0) {
			this.pendingMove = false;
			this.pendingSelect = false;
			this.actionDone = true;
			this.slots[this.selectedSlot].redraw();
		} else {
			this.head.tick();
		}
	}
}
