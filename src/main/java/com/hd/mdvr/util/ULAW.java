package com.hd.mdvr.util;

/**
 * Converts between 8-bit μ-law codes, as in G.711, and 16-bit linear PCM.
 */
public class ULAW {
  static final short   BIAS = 0x84      	/* define the add-in bias for 16 bit samples */;
  static final short   CLIP = 8159;  

  static short[] seg_uend = {0x3F, 0x7F, 0xFF, 0x1FF,
             0x3FF, 0x7FF, 0xFFF, 0x1FFF};
  
  static int[] exp_lut = {0, 132, 396, 924,
          1980, 4092, 8316, 16764};

  /**
   * Returns the index of the first entry not below val, or size when val exceeds them all.
   */
  static short search(short val, short[] table, short size)
  {
	  short i;

	  for ( i = 0; i < size; i++) {
		  if (val <= table[i]) {
			  return (i);
		  }
	  }
	  return (size);
  }

  public static short ulaw2linear(byte ulawbyte)
  {
  
    short   sign, exponent, mantissa;
    short   sample;
  
    // Codes are stored bit-inverted, so they are complemented before decoding.
    ulawbyte = (byte) ~ulawbyte;
    sign = (short) (ulawbyte & 0x80);
    exponent = (short) ((ulawbyte >> 4) & 0x07);
    mantissa = (short) (ulawbyte & 0x0F);
    // exp_lut[e] is (132 << e) - 132. Code 0x00 gives -(16764 + (15 << 10)) = -32124, and code
    // 0xFF gives 0.
    sample = (short) (exp_lut[exponent] + (mantissa << (exponent + 3)));
    if (sign != 0) {
      sample = (short) -sample;
    }
    return sample;
  }
  
  public static byte linear2ulaw(short pcm_val) /* 2's complement (16-bit range) */
  {
      short  mask;
      short seg;
      byte uval;
 
      // Get the sign and the magnitude of the value. 
      pcm_val = (short) (pcm_val >> 2);
      if (pcm_val < 0) {
          pcm_val = (short) -pcm_val;
          mask = 0x7F;
      } else {
        mask = 0xFF ;
      }
      if (pcm_val > CLIP)  {
    	  pcm_val = CLIP;		/* clip the magnitude */
      }
      pcm_val += (BIAS >> 2);

      // Convert the scaled magnitude to segment number.
 
      seg = search(pcm_val, seg_uend, (short) 8);

      // Combine the sign, segment, quantization bits;
      //   and complement the code word.
 
      if (seg >= 8) {		/* out of range, return maximum value. */
    	  return (byte) (0x7F ^ mask);
      } else {
          // For input 0, 0 + 33 falls in segment 0, (33 >> 1) & 0xF is 0, and 0 ^ 0xFF gives 0xFF.
          uval = (byte) ((seg << 4) | ((pcm_val >> (seg + 1)) & 0xF));
		  return (byte) (uval ^ mask);
      }
  }
}
