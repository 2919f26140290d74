package unnamed;

public class SmoothedStat {
	
	private float min = Float.MAX_VALUE;
	private float max = -1 * Float.MAX_VALUE;
	private float mean = 0;
	private float median = 0;
	private float var = 0;
	private float smoothingFactor = 0.05f; //smooth samples
	private int count = 0;

	private boolean verbose = false;
	private boolean logEnabled = false; //periodic logging of the statistics
	
	public String label = "default";
	
	private IntervalGate timer = new IntervalGate(5000); //logging throttle
	
	public float getSmoothed() {
		return median;
	}
	
	//Set appropriate smoothing factor (the greater the value, the less smooth the result, default - 0.05)
	public void setSmoothingFactor(float smoothingFactor) {
		this.smoothingFactor = smoothingFactor;
	}
	
	//Set initial smoothed value
	public void setSmoothed(float medianInitial) {
		this.median = medianInitial;
	}

	//Add a new measurement
	public void addSample(float value) {
		// With factor 0.05, smoothed value 10 and sample 20, the new smoothed value is 10.5. The
		// variance uses the error left after this update.
		float dm = (value - this.median); //delta of median
		
		this.median += this.smoothingFactor * dm;
		
		float err = value - this.median;
		float errSq = err * err;
		var = this.smoothingFactor * errSq + (1 - smoothingFactor) * var; //exponentially smoothed variance
		
		++count;
		// Running arithmetic mean: after samples 2 and 4 it is 3.
		mean = mean * ((float)(count - 1) / count) + (1f / count) * value;
		
		min = Math.min(min, value);
		max = Math.max(max, value);
		
		if (logEnabled && timer.isDue()) { //log condition
		}
	}
}
