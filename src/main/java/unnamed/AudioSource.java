/*
 * Contract for capture inputs: a readiness check, reading up to length samples into a buffer, and
 * stop.
 */
package unnamed;

interface AudioSource {
    boolean isReady();

    int read(short[] samples, int length);

    void stop();
}
