/*
 * Paces bytes written through wrapped output streams with a token bucket that is refilled twice a
 * second. Each stream made by wrapStream hands every write to throttleWrite. While disabled, the
 * bytes go straight through. While enabled, a write takes tokens from the shared write bucket,
 * writes what it was granted, and sleeps until the next refill whenever the bucket is empty;
 * throttleDelay then sleeps out whatever is left of the time the byte count should take at the
 * bucket's rate. Tokens are taken and refilled under the bucket's own lock, and the setters
 * rebuild both buckets when the rate or burst share changes.
 */
package com.quasato.apps.webd.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class BandwidthLimiter
{
	String TAG = "StreamManager";
    private long bytesPerSecond;
    private double burstFraction = 0.95;
    private boolean enabled = false;
    private Bucket readBucket = new Bucket();
    private Bucket writeBucket = new Bucket();
    /**
     * Extra pause in ms added after a write that follows an idle spell longer than this; 0 adds
     * none.
     */
    private long minGapMillis = 0;
    private Random random = new Random();

    /**
     * Each refill replaces the count rather than adding to it, so tokens left from the last period
     * are dropped.
     */
    private class Bucket
    {
	public long refillAmount;
	public long refillsPerSecond;
	public long tokens;
	public long maxTokens;
	public long nextRefillMillis;
	private long millisUntilRefill()
	{
	    return nextRefillMillis - System.currentTimeMillis();
	}

	private void reset()
	{
	    // Integer division: a refillAmount of 95000 at 2 refills a second gives 47500 tokens per
	    // 500 ms period; resetBucket sets refillsPerSecond before calling here, which keeps the
	    // divisor nonzero.
	    tokens = refillAmount / refillsPerSecond;
	    nextRefillMillis = System.currentTimeMillis() + (1000 / refillsPerSecond);
	}
    }

    /**
     * With 800000 bits per second, setRate makes bytesPerSecond 100000 and setWriteRate(800) asks
     * for 1000*800/8 = 100000, so the cap is 100000 and refillAmount at 95 percent is 95000.
     * setRate runs first because the bucket setters clamp to bytesPerSecond, and the limiter
     * starts disabled until enable is called.
     */
    public BandwidthLimiter(long bitsPerSecond)
    {
	setRate(bitsPerSecond);
	setReadRate(bitsPerSecond/1000);
	setWriteRate(bitsPerSecond/1000);
	setBurstPercent(95);
	disable();
    }

    private class ThrottledOutputStream extends OutputStream
    {
        OutputStream out;
        BandwidthLimiter owner;
        long lastWriteMillis;
        boolean toggle;
        private byte[] singleByteBuffer = new byte[1];

        public ThrottledOutputStream(OutputStream out, BandwidthLimiter owner)
        {
            assert(owner != null);
            assert(out != null);

            this.out = out;
            this.owner = owner;
            // Places the last write two gaps in the past, so the first write counts as following
            // an idle spell and gets the extra gap when minGapMillis is positive.
            lastWriteMillis = System.currentTimeMillis() - (2 * minGapMillis);
        }

        public void writeDirect(byte[] buf, int offset, int len) throws IOException
        {
            if(len > 0)
            {
                out.write(buf, offset, len);
            }
        }

        @Override
        public void close() throws IOException
        {
            out.close();
        }

        @Override
        public void flush() throws IOException
        {
            out.flush();
        }

        @Override
        public void write(int b) throws IOException
        {
            singleByteBuffer[0] = (byte)b;
            write(singleByteBuffer, 0, 1);
        }

        @Override
        public void write(byte[] buf) throws IOException
        {
            write(buf, 0, buf.length);
        }

        @Override
        public void write(byte[] buf, int offset, int len) throws IOException
        {
            owner.throttleWrite(this, buf, offset, len);
            // Taken after the pacing sleeps finish, so the idle check on the next write measures
            // from the end of this one.
            lastWriteMillis = System.currentTimeMillis();
        }

        public long getLastWriteMillis()
        { return lastWriteMillis; }
        public boolean flipToggle()
        { toggle = !toggle; return toggle; }
    }

    private int takeWriteTokens(ThrottledOutputStream out, int len)
    {
        return takeTokens(writeBucket, len);
    }

    /**
     * Grants at most what is left after any due refill: asking for 60000 with 47500 left grants
     * 47500 and empties the bucket, and an empty bucket grants 0.
     */
    private int takeTokens(Bucket b, int len)
    {
        synchronized(b)
        {
            refillIfDue(b);

            if(len > b.tokens)
            {
                len = (int)b.tokens;
            }
            b.tokens -= len;

            return len;
        }
    }

    /**
     * Sleeps so that a write lasts at least bytesWritten / rate seconds plus extraGap, minus time
     * already spent: 47500 bytes at 95000 is 500 ms, so with 120 ms elapsed it sleeps 380 ms. A
     * rate of 0 or below skips all of this.
     */
    private static long throttleDelay(long rate, long extraGap, int bytesWritten, long elapsedMillis, boolean ceil)
    {
        long result = 0; // ms to wait

        if(rate > 0)
        {
            double wtime = bytesWritten; // bytes
            wtime /= rate; // / (bytes / sec) = sec
            wtime *= 1000; // ms
            // The caller alternates ceil and floor per stream, so rounding does not always add or
            // always drop a millisecond.
            if(ceil)
            {
                wtime = Math.ceil(wtime);
            } else
            {
                wtime = Math.floor(wtime);
            }
            result = (long)wtime;

            result += extraGap;

            result -= elapsedMillis;
            if(result > 0)
            {
                sleepQuietly(result);
            }
        }
        return result;
    }

    private long refillWaitMillis(Bucket b)
    {
        synchronized(b)
        {
            return b.millisUntilRefill();
        }
    }

    private void throttleWrite(ThrottledOutputStream out, byte[] buf, int offset, int len) throws IOException
    {
        if(!enabled)
        {
            out.writeDirect(buf, offset, len);
        } else
        {
            assert(bytesPerSecond > 0);
            int sum = 0;
            long startMillis = System.currentTimeMillis();
            while (sum < len)
            {
                int written = takeWriteTokens(out, len - sum);
                if(written > 0)
                {
                    out.writeDirect(buf, offset, written);
                    sum += written;
                    offset += written;
                }
                else
                {
                    // Bucket empty: sleep until the refill plus 0 to 10 ms of jitter; a wait of
                    // zero or less loops at once and the next takeTokens call performs the refill.
                    long wait = refillWaitMillis(writeBucket);
                    if(wait > 0)
                    {
                        long jitter = random.nextInt(11);
                        sleepQuietly(wait + jitter);
                    }
                }
            }
            long endMillis = System.currentTimeMillis();

            long extraGapMillis = 0;
            if(startMillis - out.getLastWriteMillis() > minGapMillis)
            {
                extraGapMillis = minGapMillis;
            }

            // refillAmount serves as the bytes-per-second rate here, and the loop's own duration
            // is subtracted so that token waits are not counted twice.
            throttleDelay(writeBucket.refillAmount, extraGapMillis, sum, endMillis - startMillis, out.flipToggle());
        }
    }

    private void resetBucket(Bucket b, long approxPerSec)
    {
        synchronized(b)
        {
            // Clamps the requested rate to the global one: asking for 200000 with bytesPerSecond
            // 100000 gives 100000.
            b.maxTokens = Math.min(bytesPerSecond, approxPerSec);
            b.refillAmount = (long)(b.maxTokens * burstFraction);
            b.refillsPerSecond = 2; // manual control over granularity
            b.reset();
        }
    }

    private void refillIfDue(Bucket b)
    {
        synchronized(b)
        {
            if(b.millisUntilRefill() < 0)
            {
                b.reset();
            }
        }
    }

    /**
     * An interrupt only ends the sleep early; it is not rethrown, and the thread keeps its
     * interrupt status.
     */
    private static void sleepQuietly(long millis)
    {
        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public OutputStream wrapStream(OutputStream origOut)
    {
        return new ThrottledOutputStream(origOut, this);
    }

    public void setWriteRate(long approxKBps)
    {
        resetBucket(writeBucket, 1000*approxKBps/8);
    }

    public void setReadRate(long approxKBps)
    {
        resetBucket(readBucket, 1000*approxKBps/8);
    }

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    public void setRate(long bitsPerSecond)
    {
        bytesPerSecond = bitsPerSecond / 8;
        // Each bucket's current cap is passed back in, so a lower rate shrinks the cap but a
        // higher one leaves it until setReadRate or setWriteRate is called.
        resetBucket(readBucket, readBucket.maxTokens);
        resetBucket(writeBucket, writeBucket.maxTokens);
    }

    public void setBurstPercent(int pct)
    {
        // Values outside 1 to 100 fall back to 95 percent.
        int newPct = 95;
        if (pct > 0 && pct <= 100)
            newPct = pct;
        burstFraction = newPct / 100.0;
        resetBucket(readBucket, readBucket.maxTokens);
        resetBucket(writeBucket, writeBucket.maxTokens);
    }

    public void setMinGap(long millis)
    {
        minGapMillis = millis;
    }
}
