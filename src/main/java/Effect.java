// what a model node is drawn with (see TextureSet)
public abstract class Effect {
}
