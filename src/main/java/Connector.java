// something a SceneGraph applies on every refresh, after its nodes have been updated
public abstract class Connector {
 public abstract boolean isActive();

 /**
  * Runs after the nodes are updated, so it sees this refresh's transforms.
  */
 public abstract void apply();
}
