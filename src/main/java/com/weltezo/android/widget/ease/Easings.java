/*
 * Holds EasingFunction constants that turn an animation's elapsed fraction into eased progress,
 * usable wherever a TimeInterpolator is accepted. Each is a formula on input with no fields, so
 * one instance can be shared. IN curves start slowly and OUT curves end slowly. Most IN_OUT curves
 * scale input to 0..2, use an IN shape below 1 and a mirrored OUT shape above it. BACK and ELASTIC
 * curves go outside 0..1 partway through, and BOUNCE curves rebound within it.
 */
package com.weltezo.android.widget.ease;

public class Easings {

	public static final EasingFunction LINEAR = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return input;
		}
	};
	
	public static final EasingFunction QUAD_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return input * input;
		}
	}; 
	public static final EasingFunction QUAD_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// This expands to 2t - t², so input 0.5 gives 0.75.
			return -input*(input-2);
		}
	}; 
	public static final EasingFunction QUAD_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// Input 0.25 becomes 0.5 and gives 0.125. Input 0.75 takes the mirrored branch and
			// gives 0.875.
			input = input / 0.5f;
			if (input < 1) return 0.5f*input*input;
			input--;
			return -0.5f * (input*(input-2) - 1);
		}
	}; 
	public static final EasingFunction CUBIC_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return input*input*input;
		}
	}; 
	
	public static final EasingFunction CUBIC_OUT = (input) -> {
			// Shifting input to -1..0 makes the cube rise to 0 at the end, so input 0.5 gives
			// -0.125 + 1 = 0.875.
			input--;
			return input * input * input + 1;
	};
	
	public static final EasingFunction CUBIC_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input = input / 0.5f;
			if (input < 1) return 0.5f * input * input * input;
			// The second half is shifted to -1..0, so input 1 lands on 0.5 * (0 + 2) = 1.
			input = input - 2;
			return 0.5f * (input * input * input + 2);
		}
	};
	public static final EasingFunction QUART_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return input * input * input * input;
		}
	}; 
	public static final EasingFunction QUART_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input = input - 1;
			return -(input * input * input * input - 1);
		}
	}; 
	public static final EasingFunction QUART_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input = input / 0.5f;
			if (input < 1) return 0.5f * input * input * input * input;
			input = input - 2f;
			return -0.5f * (input * input * input * input - 2f);
		}
	}; 
	public static final EasingFunction QUINT_OUT = (input) -> {
		input = input - 1;
		return input * input * input * input * input + 1;
	};
	
	public static final EasingFunction QUINT_IN_OUT = (input) -> {
		
		// Multiplying by 2 matches the divide by 0.5 used by the other IN_OUT curves.
		input = input * 2f;
		if(input < 1) return 0.5f * input * input * input * input * input;
		else {
			input = input - 2f;
			return 0.5f * (input * input * input * input * input + 2);
		}
	};
	public static final EasingFunction SINE_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return (float)Math.sin(input * (Math.PI * 0.5f));
		}
	}; 
	public static final EasingFunction SINE_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return -(float)Math.cos(input * (Math.PI * 0.5f)) + 1f;
		}
	}; 
	public static final EasingFunction SINE_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// This is half a cosine wave: input 0.5 gives -0.5 * (0 - 1) = 0.5.
			return -0.5f * ((float)Math.cos(Math.PI*input) - 1);
		}
	}; 
	public static final EasingFunction EXPO_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// The explicit 0 case is needed because 2^(10 * (0 - 1)) is about 0.00098, not 0.
			return (input == 0) ? 0 : (float)Math.pow(2, 10 * (input - 1));
		}
	}; 
	public static final EasingFunction EXPO_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// Likewise, 1 - 2^-10 would stop just short of 1.
			return (input == 1) ? 1 : -(float)Math.pow(2, -10 * input) + 1;
		}
	}; 
	public static final EasingFunction EXPO_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
            if  (input == 0) return 0;
			if (input == 1) return 1;
			// After this check input lies in 0..2. Input 0.25 becomes 0.5 and gives 0.5 * 2^-5 =
			// 0.015625.
			if ((input/=0.5f) < 1) return 0.5f * (float)Math.pow(2, 10 * (input - 1));
			input--;
			return 0.5f * (-(float)Math.pow(2, -10 * input) + 2);
		}
	}; 
	public static final EasingFunction CIRC_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			return -((float)Math.sqrt(1 - input*input) - 1);
		}
	}; 
	public static final EasingFunction CIRC_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input--;
			// Shifting input to -1..0 traces a quarter circle that ends at height 1. Input 0.5
			// gives sqrt(0.75) ≈ 0.866.
			return (float)Math.sqrt(1 - input * input);
		}
	}; 
	public static final EasingFunction CIRC_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input = input / 0.5f;
			if (input < 1) return -0.5f * ((float)Math.sqrt(1 - input*input) - 1);
			input = input - 2;
			return 0.5f * ((float)Math.sqrt(1 - input * input) + 1);
		}
	}; 
	public static final EasingFunction ELASTIC_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			float p = 0.3f;
			// The ends are returned exactly, because at input 0 the damped sine gives only a value
			// near 0.
			if(input == 0) return 0;
            if  (input==1)  return 1;
            // p / (2 * PI) * asin(1): phase shift of a quarter period
            float s = 0.047746483f * (float)Math.asin(1);
            input -= 1;
            // With s = p/4 = 0.075 the sine is -1 at input 1, so the negated result there is 1.
            // Earlier swings are shrunk by 2^(10 * (input - 1)).
            return -((float)Math.pow(2, 10 * input) * (float)Math.sin((input - s) * (2 * Math.PI) / p));
		}
	}; 
	public static final EasingFunction ELASTIC_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			float p = 0.3f;
			if(input == 0) return 0;
            if  (input == 1)  return 1;
            // p / (2 * PI) * asin(1): phase shift of a quarter period
            float s = 0.047746483f * (float)Math.asin(1);
            // At input 0 this gives sin(-π/2) + 1 = 0. The 2^(-10 * input) factor then damps the
            // swings around 1.
            return (float)Math.pow(2, -10 * input) * (float)Math.sin((input - s) * (2 * Math.PI) / p) + 1;
		}
	}; 
	public static final EasingFunction ELASTIC_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			float p = 0.45000002f;
			if(input == 0) return 0;
			// Input is doubled here, so input 1 maps to 2 and returns exactly 1.
			if((input /= 0.5f) == 2) return 1;
            // p / (2 * PI) * asin(1): phase shift of a quarter period
            float s = 0.07161973f * (float)Math.asin(1);
            if (input < 1) {
                input -= 1;
                return (float)Math.pow(2, 10 * input) * (float)Math.sin((input * 1 - s) * (2 * Math.PI) / p) * -0.5f;
            }
            input -= 1;
            return (float)Math.pow(2, -10 * input) * (float)Math.sin((input * 1 - s) * (2 * Math.PI) / p) * 0.5f + 1;
		}
	}; 
	
	public static final EasingFunction BACK_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// The curve first dips below 0: input 0.2 gives about -0.046 before it rises to 1.
			return input*input*((1.70158f+1)*input - 1.70158f);
		}
	}; 
	public static final EasingFunction BACK_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			input--;
			// This is t²((s + 1)t + s) + 1 with t = input - 1 and s = 1.20158. Input 0 gives
			// (-2.20158 + 1.20158) + 1 = 0.
			return input*input*(input*2.20158f + 1.20158f) + 1;
		}
	}; 
	public static final EasingFunction BACK_IN_OUT = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// Both halves use the scaled overshoot s ≈ 2.595.
			float s = 1.70158f * 1.525f;
			if ((input = input / 0.5f) < 1) return 0.5f*(input*input*((s+1)*input - s));
            // input -= 2 runs before the multiplications, moving the second half to -1..0, so
            // input 1 yields 0.5 * (0 + 2) = 1.
            return 0.5f*((input-=2)*input*((s+1)*input + s) + 2);
		}
	}; 
	public static final EasingFunction BOUNCE_IN = new EasingFunction() {
		
		@Override
		public float getInterpolation(float input) {
			// This mirrors BOUNCE_OUT in both time and value. BOUNCE_OUT is read at call time,
			// after class initialization, so declaring it later is fine.
			return 1 - BOUNCE_OUT.getInterpolation(1 - input);
		}
	}; 
	public static final EasingFunction BOUNCE_OUT = (input) -> {
			// Four parabolas with factor 7.5625 = 2.75². The first reaches 1 at input 1/2.75; each
			// later one is centred in its segment and bottoms out at 0.75, 0.9375 or 0.984375.
			// Input 0.5 falls in the second: 7.5625 * (0.5 - 0.5455)² + 0.75 = 0.765625.
			if (input < (1/2.75f)) {
                return (7.5625f*input*input);
            } else if (input < (2/2.75f)) {
                return (7.5625f*(input-=(1.5f/2.75f))*input + .75f);
            } else if (input < (2.5f/2.75f)) {
                return (7.5625f*(input-=(2.25f/2.75f))*input + .9375f);
            } else {
                return (7.5625f*(input-=(2.625f/2.75f))*input + .984375f);
            }
	};
	
	public static final EasingFunction BOUNCE_IN_OUT = (input) -> {

		// BOUNCE_IN is squeezed onto 0..0.5 and BOUNCE_OUT onto 0.5..1, so input 0.5 gives exactly
		// 0.5.
		if (input < .5f)
			return BOUNCE_IN.getInterpolation(input * 2) * .5f;
		else
			return BOUNCE_OUT.getInterpolation(2 * input - 1) * .5f + .5f;
	};
}
