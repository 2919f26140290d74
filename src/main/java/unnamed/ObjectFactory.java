/*
 * Creates an object on demand; ObjectPool calls it when no free object remains.
 */
package unnamed;

interface ObjectFactory {
    Object create();
}
