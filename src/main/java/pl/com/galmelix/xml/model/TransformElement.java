package pl.com.galmelix.xml.model;

/**
 * A transform as its algorithm names it.
 */
public interface TransformElement {

	/**
	 * The algorithm URI that Transform.fromNode uses to pick the transform class.
	 */
	String getAlgorithm();
}
