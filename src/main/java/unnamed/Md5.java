/*
 * Computes an MD5 digest of a string's bytes and returns it as 32 lowercase hex characters.
 * hexDigest resets the chaining state and passes the bytes to update, which buffers partial
 * 64-byte blocks and sends each full block to transform. It then appends padding and the 64-bit
 * bit count, and encodes the four state words little-endian. All of this lives in instance fields,
 * so calls on one instance overwrite each other's state; md5 makes a fresh instance for each call.
 */
package unnamed;

/*
 * MD5 message digest, returned as a lowercase hex string.
 */
public final class Md5
{
 private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
 /**
  * The four chaining words, held in longs. Only their low 32 bits reach the output, because encode
  * masks each byte.
  */
 private long[] state;
 /**
  * The message length in bits, with the low half in count[0] and the carry in count[1].
  */
 private long[] count;
 /**
  * Holds input bytes that do not yet fill a 64-byte block.
  */
 private byte[] buffer;
 /**
  * A 0x80 byte followed by zeros, used as the end-of-message padding.
  */
 private static byte[] padding;
 private String hexString;
 private byte[] digest;

 static
 {
  padding = new byte[64];
  padding[0] = -128;
 }

 public Md5()
 {
  this.state = new long[4];
  this.count = new long[2];
  this.buffer = new byte[64];
  this.digest = new byte[16];
  reset();
 }

 private void reset()
 {
  this.count[0] = this.count[1] = 0L;
  this.state[0] = 1732584193L;
  this.state[1] = 4023233417L;
  this.state[2] = 2562383102L;
  this.state[3] = 271733878L;
 }

 private static long ff(long a, long b, long c, long d, long x, long s, long t)
 {
  a += (b & c | (b ^ 0xFFFFFFFF) & d) + x + t;
  // Rotates left by s within 32 bits, using int shifts so the bits wrap at bit 31.
  a = (int)a << (int)s | (int)a >>> (int)(32L - s);
  return a + b;
 }

 private static long gg(long a, long b, long c, long d, long x, long s, long t)
 {
  a += (b & d | c & (d ^ 0xFFFFFFFF)) + x + t;
  a = (int)a << (int)s | (int)a >>> (int)(32L - s);
  return a + b;
 }

 private static long hh(long a, long b, long c, long d, long x, long s, long t)
 {
  a += (b ^ c ^ d) + x + t;
  a = (int)a << (int)s | (int)a >>> (int)(32L - s);
  return a + b;
 }

 private static long ii(long a, long b, long c, long d, long x, long s, long t)
 {
  a += (c ^ (b | (d ^ 0xFFFFFFFF))) + x + t;
  a = (int)a << (int)s | (int)a >>> (int)(32L - s);
  return a + b;
 }

 private void update(byte[] input, int length)
 {
  byte[] block = new byte[64];
  // Counts the bytes already buffered, which is the bit count divided by 8, modulo 64. For
  // example, after 100 bytes count[0] is 800 and index is 36.
  int index = ((int)(this.count[0] >>> 3) & 0x3F);
  // If the low word wrapped on adding, the carry goes to the high word.
  if ((this.count[0] += length << 3) < length << 3) this.count[1] += 1L;
  this.count[1] += (length >>> 29);
  // Counts the bytes still needed to fill the buffer. With index 36 and length 50, partLen is 28:
  // the buffer is filled and transformed, the loop runs no more blocks, and the last 22 bytes are
  // stored at index 0.
  int partLen = 64 - index;
  int i;
  if (length >= partLen)
  {
   copy(this.buffer, input, index, 0, partLen);
   transform(this.buffer);
   // Transforms whole 64-byte blocks straight from the input without passing them through the
   // buffer.
   for (i = partLen; i + 63 < length; i += 64) {
    copy(block, input, 0, i, 64);
    transform(block);
   }
   index = 0;
  }
  else
  {
   i = 0;
  }
  copy(this.buffer, input, index, i, length - i);
 }

 private static void copy(byte[] target, byte[] source, int targetPos, int sourcePos, int length) {
  for (int i = 0; i < length; i++)
   target[(targetPos + i)] = source[(sourcePos++)];
 }

 private void transform(byte[] block) {
  long a = this.state[0];
  long b = this.state[1];
  long c = this.state[2];
  long d = this.state[3];
  long[] x = new long[16];

  int j = 0;
  // Packs each 4 bytes into one 32-bit word, least significant byte first.
  for (int i = 0; i < 64; i += 4) {
   x[(j++)] =
    toUnsigned(block[i]) |
    toUnsigned(block[(i + 1)]) << 8 |
    toUnsigned(block[(i + 2)]) << 16 |
    toUnsigned(block[(i + 3)]) << 24;
  }

  a = ff(a, b, c, d, x[0], 7L, 3614090360L);
  d = ff(d, a, b, c, x[1], 12L, 3905402710L);
  c = ff(c, d, a, b, x[2], 17L, 606105819L);
  b = ff(b, c, d, a, x[3], 22L, 3250441966L);
  a = ff(a, b, c, d, x[4], 7L, 4118548399L);
  d = ff(d, a, b, c, x[5], 12L, 1200080426L);
  c = ff(c, d, a, b, x[6], 17L, 2821735955L);
  b = ff(b, c, d, a, x[7], 22L, 4249261313L);
  a = ff(a, b, c, d, x[8], 7L, 1770035416L);
  d = ff(d, a, b, c, x[9], 12L, 2336552879L);
  c = ff(c, d, a, b, x[10], 17L, 4294925233L);
  b = ff(b, c, d, a, x[11], 22L, 2304563134L);
  a = ff(a, b, c, d, x[12], 7L, 1804603682L);
  d = ff(d, a, b, c, x[13], 12L, 4254626195L);
  c = ff(c, d, a, b, x[14], 17L, 2792965006L);
  b = ff(b, c, d, a, x[15], 22L, 1236535329L);
  a = gg(a, b, c, d, x[1], 5L, 4129170786L);
  d = gg(d, a, b, c, x[6], 9L, 3225465664L);
  c = gg(c, d, a, b, x[11], 14L, 643717713L);
  b = gg(b, c, d, a, x[0], 20L, 3921069994L);
  a = gg(a, b, c, d, x[5], 5L, 3593408605L);
  d = gg(d, a, b, c, x[10], 9L, 38016083L);
  c = gg(c, d, a, b, x[15], 14L, 3634488961L);
  b = gg(b, c, d, a, x[4], 20L, 3889429448L);
  a = gg(a, b, c, d, x[9], 5L, 568446438L);
  d = gg(d, a, b, c, x[14], 9L, 3275163606L);
  c = gg(c, d, a, b, x[3], 14L, 4107603335L);
  b = gg(b, c, d, a, x[8], 20L, 1163531501L);
  a = gg(a, b, c, d, x[13], 5L, 2850285829L);
  d = gg(d, a, b, c, x[2], 9L, 4243563512L);
  c = gg(c, d, a, b, x[7], 14L, 1735328473L);
  b = gg(b, c, d, a, x[12], 20L, 2368359562L);
  a = hh(a, b, c, d, x[5], 4L, 4294588738L);
  d = hh(d, a, b, c, x[8], 11L, 2272392833L);
  c = hh(c, d, a, b, x[11], 16L, 1839030562L);
  b = hh(b, c, d, a, x[14], 23L, 4259657740L);
  a = hh(a, b, c, d, x[1], 4L, 2763975236L);
  d = hh(d, a, b, c, x[4], 11L, 1272893353L);
  c = hh(c, d, a, b, x[7], 16L, 4139469664L);
  b = hh(b, c, d, a, x[10], 23L, 3200236656L);
  a = hh(a, b, c, d, x[13], 4L, 681279174L);
  d = hh(d, a, b, c, x[0], 11L, 3936430074L);
  c = hh(c, d, a, b, x[3], 16L, 3572445317L);
  b = hh(b, c, d, a, x[6], 23L, 76029189L);
  a = hh(a, b, c, d, x[9], 4L, 3654602809L);
  d = hh(d, a, b, c, x[12], 11L, 3873151461L);
  c = hh(c, d, a, b, x[15], 16L, 530742520L);
  b = hh(b, c, d, a, x[2], 23L, 3299628645L);
  a = ii(a, b, c, d, x[0], 6L, 4096336452L);
  d = ii(d, a, b, c, x[7], 10L, 1126891415L);
  c = ii(c, d, a, b, x[14], 15L, 2878612391L);
  b = ii(b, c, d, a, x[5], 21L, 4237533241L);
  a = ii(a, b, c, d, x[12], 6L, 1700485571L);
  d = ii(d, a, b, c, x[3], 10L, 2399980690L);
  c = ii(c, d, a, b, x[10], 15L, 4293915773L);
  b = ii(b, c, d, a, x[1], 21L, 2240044497L);
  a = ii(a, b, c, d, x[8], 6L, 1873313359L);
  d = ii(d, a, b, c, x[15], 10L, 4264355552L);
  c = ii(c, d, a, b, x[6], 15L, 2734768916L);
  b = ii(b, c, d, a, x[13], 21L, 1309151649L);
  a = ii(a, b, c, d, x[4], 6L, 4149444226L);
  d = ii(d, a, b, c, x[11], 10L, 3174756917L);
  c = ii(c, d, a, b, x[2], 15L, 718787259L);
  b = ii(b, c, d, a, x[9], 21L, 3951481745L);
  // Adds this block's result to the chaining state, which the next block and the final encode both
  // read.
  this.state[0] += a;
  this.state[1] += b;
  this.state[2] += c;
  this.state[3] += d;
 }

 private static void encode(byte[] output, long[] input, int length)
 {
  int i = 0;
  for (int j = 0; j < length; j += 4) {
   output[(j + 0)] = (byte)(int)(input[i] & 0xFF);
   output[(j + 1)] = (byte)(int)(input[i] >>> 8 & 0xFF);
   output[(j + 2)] = (byte)(int)(input[i] >>> 16 & 0xFF);
   output[(j + 3)] = (byte)(int)(input[i] >>> 24 & 0xFF);

   i++;
  }
 }

 private static long toUnsigned(byte value) {
  // Maps a signed byte to 0..255; for example, -1 becomes 255.
  return value >= 0 ? value : 256 + value;
 }

 public final String hexDigest(String input)
 {
  reset();
  byte[] bytes = input.getBytes();
  update(bytes, bytes.length);
  byte[] bits = new byte[8];
  // The length is captured before padding, because the padding update below also advances count.
  encode(bits, this.count, 8);
  int padLen, index;
  // Pads until the length is 56 mod 64, leaving room for the 8 length bytes. With index 36, padLen
  // is 20; with index 60, padLen is 60, since 120 mod 64 is 56.
  if ((index = (int)(this.count[0] >>> 3) & 0x3F) >= 56) padLen = 120 - index; else padLen = 56 - index;
  update(padding, padLen);
  update(bits, 8);
  encode(this.digest, this.state, 16);

  this.hexString = "";
  for (int i = 0; i < 16; i++)
    {
  // Writes each digest byte as two hex digits, high nibble first.
  this.hexString = new StringBuffer(String.valueOf(this.hexString)).append(new String(new char[] {HEX_DIGITS[((byte)(this.digest[i] >>> 4) & 0xF)], HEX_DIGITS[(this.digest[i] & 0xF)] })).toString();
    }
  return this.hexString;
 }

 public static String md5(String input)
 {
  return new Md5().hexDigest(input);
 }

}
