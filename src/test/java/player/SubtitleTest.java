package player;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class SubtitleTest {

    @Test
    public void parseShiftAndWrite() throws Exception {
        Subtitle s = Subtitle.parse("\uFEFF1\r\n00:00:00,500 --> 00:00:01,200\r\nA\r\nB\r\n\r\n\r\n"
                + "2\r\n01:02:03.004 --> 01:02:04,000\r\nC\r\n");
        s.shift(-700);
        assertEquals("1\n00:00:00,000 --> 00:00:00,500\nA\nB\n\n2\n01:02:02,304 --> 01:02:03,300\nC\n\n", s.toString());
        assertEquals("C", s.textAt(3722304));
        assertThrows(IOException.class, () -> Subtitle.parse("not a subtitle"));
    }
}
