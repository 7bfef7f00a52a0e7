/*
 * Decompresses a gzip stream into a ByteBuffer. inflate checks and skips the gzip header, then
 * reads DEFLATE blocks until one has the final bit, passing each to storedBlock, fixedBlock or
 * dynamicBlock; the last two build Huffman trees and call decodeBlock to emit literals and
 * back-references. Decoding state is static and shared by readBits and decodeSymbol, so inflate is
 * synchronized and its finally clears that state even on failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class GzipInflater {
	private static ByteBuffer output;
	private static int outputPos = 0;
	private static InputStream input;
	/**
	 * bitCount is how many low bits of bitBuffer are consumed, from 0 to 7; at 0 the next read
	 * fetches a new byte.
	 */
	private static int bitCount = 0;
	private static int bitBuffer = 0;
	private static byte[] lengthExtraBits = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4,
			4, 4, 4, 5, 5, 5, 5, 0 , 99, 99};

	private static short[] lengthBase = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35,
			43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };

	private static byte[] distanceExtraBits = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7,
			7, 8, 8 , 9, 9 , 10, 10, 11, 11, 12, 12, 13, 13};

	private static short[] distanceBase = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
			257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };

	private static byte[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
			11, 4, 12, 3, 13, 2, 14, 1, 15 };
	public static synchronized ByteBuffer inflate(InputStream in) throws IOException {
		try {
			input = in;
			// Bits come least significant first, so header bytes 1F 8B read as 0x8B1F, and the
			// next byte must be 8, the deflate method.
			int id = readBits(16);

			if (id != 0x8B1F || readBits(8) != 8)
				throw new IOException("Invalid GZIP format");

			int flags = readBits(8);

			// Skips the time, extra-flags and OS bytes; raw skips are valid because whole-byte
			// readBits calls leave bitCount at 0.
			input.skip(6);
			// Flags 4, 8, 16 and 2 mark an extra field, a zero-ended name, a zero-ended comment
			// and a header CRC.
			if ((flags & 4) != 0)
				input.skip(readBits(16));

			if ((flags & 8) != 0) {
				while (input.read() != 0)
					;
			}
			if ((flags & 16) != 0) {
				while (input.read() != 0)
					;
			}

			if ((flags & 2) != 0)
				input.skip(2);
			int last = 0;
			output = new ByteBuffer((input.available() * 4) / 3);
			do {
				last = readBits(1);
				int type = readBits(2);
				if (type == 0) {
					storedBlock();
					
				}
				else if (type == 1) {
					
					fixedBlock();
					
				}
				else if (type == 2) {
					dynamicBlock();
				}
				else {
					throw new IOException("Invalid GZIP block");
				}
			} while (last == 0);
			output.setSize(outputPos);
			return output;
		} finally {
			outputPos = 0;
			bitCount = 0;
			bitBuffer = 0;
			input = null;
			output = null;
		}
	}

	private static void storedBlock() throws IOException {
		// Zeroing bitCount drops the rest of the current byte so LEN and NLEN are byte-aligned,
		// and NLEN is ignored.
		bitCount = 0;

		int len = readBits(16);
		readBits(16);
		for (int i = 0; i < len; i++) {
			int b = input.read();
			if (b < 0)
				throw new IOException("Invalid GZIP block");
			output.put(outputPos++, (byte) b);
		}
		output.setSize(outputPos);
		
	}

	private static void fixedBlock() throws IOException {
		byte[] lengths = new byte[288];
		for (int i = 0; i < 144; i++) {
			lengths[i] = 8;
		}
		for (int i = 144; i < 256; i++) {
			lengths[i] = 9;
		}
		for (int i = 256; i < 280; i++) {
			lengths[i] = 7;
		}
		for (int i = 280; i < 288; i++) {
			lengths[i] = 8;
		}
		
		int[] lc = buildHuffmanTree(lengths, 287);
		byte[] distance = new byte[32];
		
		for (int i = 0; i < distance.length; i++) {
			
			distance[i] = 5;
			
		}
		
		int[] dc = buildHuffmanTree(distance, 31);
		
	decodeBlock(lc, dc);
	
		
	}

	private static void dynamicBlock() throws IOException {
		// The counts are stored minus their minimums of 257, 1 and 4.
		int numLiterals = readBits(5) + 257;
		int numDist = readBits(5) + 1;
		int numCodeLength = readBits(4) + 4;
		
		byte[] cl = new byte[19];
		for (int i = 0; i < numCodeLength; i++)
			cl[codeLengthOrder[i]] = (byte) readBits(3);
		int[] cc = buildHuffmanTree(cl, 18);
		byte[] ll = readCodeLengths(cc, numLiterals);
		
		byte[] dl = readCodeLengths(cc, numDist);
		
		int[] lc = buildHuffmanTree(ll, numLiterals - 1);
		int[] dc = buildHuffmanTree(dl, numDist - 1);
		decodeBlock(lc, dc);
		
	}

	private static void decodeBlock(int[] lc, int[] dc) throws IOException {
        int symbol;
        while((symbol = decodeSymbol(lc)) != 256) {
            // Symbol 266 gives index 9: base 13 plus one extra bit, so length 13 or 14; distance
            // symbol 4 likewise gives 5 or 6.
            if(symbol > 256) {
                if(symbol > 285) {
                    throw new IOException("Invalid GZIP block");
                }
                symbol -= 257;
                int length = lengthBase[symbol];
                byte b;
                if((b = lengthExtraBits[symbol]) > 0) {
                    length += readBits(b);
                }
                symbol = decodeSymbol(dc);
                if(symbol >= distanceBase.length) {
                    throw new IOException("Invalid GZIP block");
                }
                int offset = distanceBase[symbol];
                if((b = distanceExtraBits[symbol]) > 0) {
                    offset += readBits(b);
                }
               
                int dictOffset = outputPos - offset;
                if(dictOffset < 0) {
                    throw new IOException("Invalid GZIP block");
                }
                // Copying byte by byte lets a copy overlap its own output, so distance 1 with
                // length 5 repeats the last byte five times.
                for(int ptr = 0; ptr < length; ptr++) {
                    output.put(outputPos++, output.get(dictOffset + ptr));
                
                   
                }
            } else {
                output.put(outputPos++, (byte)symbol);
                
            }
            
        }
        
    }
	

	private static int readBits(int bits) throws IOException
           {
        // Takes the unused bits of the current byte and appends new bytes above them: at bitCount
        // 5 wanting 6 bits, 3 come from each byte and bitCount becomes 3.
        int ret = (bitCount == 0) ?
            bitBuffer = input.read() & 255
          : bitBuffer >> bitCount;
        int nbits = 8 - bitCount;

        for(; nbits < bits; nbits += 8) {
            ret |= ((bitBuffer = input.read() & 255) << nbits);
        }
        bitCount = (bitCount + bits) & 7;
        return ret & ((1 << bits) - 1);
    }

	private static int decodeSymbol(int[] codes)
			throws IOException {
		// Consumes one bit per step until it reaches an entry with the sign bit set.
		int node = codes[0];
		while (node >= 0) {
			if (bitCount == 0) 
				bitBuffer = input.read() & 0xFF;
			node = (bitBuffer & (1 << bitCount)) == 0 ? codes[node >> 16]
					: codes[node & 0xFFFF];
			bitCount = (bitCount + 1) & 7;
		}
		return node & 0xFFFF;
	}

	/*
	 * Each inner node keeps the index of its 0-branch in the high 16 bits and
	 * of its 1-branch in the low 16 bits; leaves carry the symbol with the
	 * sign bit set.
	 */
	private static int[] buildHuffmanTree(byte[] lengths, int numSymbols) {
		// Counts codes per length; the count for length 0 is then cleared so unused symbols do not
		// shift the canonical codes.
		int[] blc = new int[16 + 1];

		for (int i = 0; i < lengths.length; i++)
			blc[lengths[i]]++;

		int code = 0;
		blc[0] = 0;

		int[] nextCode = new int[blc.length];

		// nextCode is the first code of each length; with 32 five-bit lengths all earlier counts
		// are 0, so the codes run 0 to 31.
		for (int i = 1; i <= 16; i++) {
			nextCode[i] = code = (code + blc[i - 1]) << 1;
		}

		int[] tree = new int[(numSymbols << 1) + 16];
		int treeIdx = 1;

		for (int i = 0; i <= numSymbols; i++) {
			int len = lengths[i];
			if (len != 0) {
				code = nextCode[len]++;

				// Inserts the code from its top bit, creating nodes on demand; a child field of 0
				// means absent, which works since index 0 is the root.
				int node = 0;
				for (int j = len - 1; j >= 0; j--) {
					if ((code & (1 << j)) == 0) {
						int next = tree[node] >> 16;
						if (next == 0) {
							tree[node] |= treeIdx << 16;
							node = treeIdx++;
						}
						else
							node = next;
					}
					else {
						int next = tree[node] & 0xFFFF;
						if (next == 0) {
							tree[node] |= treeIdx;
							node = treeIdx++;
						}
						else
							node = next;
					}
				}
				tree[node] = i | 0x80000000;
			}
		}
		return tree;
	}

	private static byte[] readCodeLengths(int[] cc, int num) throws IOException {
		byte[] codes = new byte[num];
		int lastLen = 0;
		int idx = 0;
		while (idx < num) {
			int code = decodeSymbol(cc);
			if (code < 16) /* normal case */
				codes[idx++] = (byte) (lastLen = code);
			else {
				int count = 0;
				if (code == 16) /* copy previous length 3-6 times (2 bits) */ 
				{
					count = 3 + readBits(2);
					code = lastLen;
				} 
				else {
					if (code == 17) /* zero length 3-10 times (3 bits) */
						count = 3 + readBits(3);
					else
						/* zero length 11-138 times (7 bits) */
						count = 11 + readBits(7);
					code = 0;
				}
				// A run past num is rejected instead of overflowing codes.
				if (idx + count > num)
					throw new IOException("Invalid GZIP block");
				while (count-- > 0)
					codes[idx++] = (byte) code;
				// lastLen becomes the repeated value, so a 16 after a zero run repeats zeros.
				lastLen = code;
			}
		}
		return codes;
	}

	
}
