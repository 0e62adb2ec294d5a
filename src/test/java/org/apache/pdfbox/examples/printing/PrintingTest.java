/*
 * Checks Printing's static helpers and its command-line main against CUPS queues that write each
 * finished job as a job-* file under /tmp/impressoras. Each print test first records the queue's
 * job-* names with jobs, then triggers printing, and novoJob polls until a name outside that
 * record appears and returns its bytes. Calls to main go through executar in a child JVM, and the
 * trimmed output is the status string the test checks.
 */
package org.apache.pdfbox.examples.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Printing's jobs against the stand-in printers Laser (the default) and Balcao, which
 * stubs/impressoras.sh creates in CUPS and which write each job to /tmp/impressoras/&lt;queue&gt;.
 */
public class PrintingTest
{
    /**
     * Each queue has its own directory under this root, read by jobs and novoJob.
     */
    private static final File IMPRESSORAS = new File("/tmp/impressoras");

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void listsThePrinters()
    {
        String lista = Printing.impressoras();
        // Passing the whole list as the message shows it when the check fails.
        assertTrue(lista, lista.contains("[+]Laser") && lista.contains("[+]Balcao"));
    }

    @Test
    public void printsTextRawOncePerCopy() throws Exception
    {
        // The record must be taken before printing so novoJob can tell the new job from older
        // ones.
        Set<String> antes = jobs("Balcao");
        Printing.imprimirTXT("linha 1\nlinha 2", "Balcao", 2);
        // Expected bytes for one copy; with 2 copies the first new job must hold them twice in a
        // row.
        String uma = "linha 1\nlinha 2\f\n\n\n\n\n\n\n\u001bm";
        assertEquals(uma + uma, novoJob("Balcao", antes));
    }

    @Test
    public void printsTextOnTheDefaultPrinter() throws Exception
    {
        Set<String> antes = jobs("Laser");
        // The name "padrao" must send the job to Laser, the default queue.
        Printing.imprimirTXT("padrao", "padrao", 1);
        assertTrue(novoJob("Laser", antes).startsWith("padrao\f"));
    }

    @Test
    public void readsLinesJoinedWithNewlines() throws Exception
    {
        File txt = pasta.newFile("a.txt");
        // Mixed CRLF and LF endings plus a trailing newline must come back joined by "\n" with no
        // trailing separator.
        Files.write(txt.toPath(), "um\r\ndois\ntres\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("um\ndois\ntres", Printing.Ler(txt.getPath()));
    }

    @Test
    public void printsPdfOnPrinterNamedIgnoringCase() throws Exception
    {
        Set<String> antes = jobs("Laser");
        // Arguments are mode, printer, copies and path; lower-case "laser" must still reach the
        // Laser queue.
        assertEquals("ok", executar(null, "pdf", "laser", "0", pdf()));
        String ps = novoJob("Laser", antes);
        assertTrue(ps.startsWith("%!PS"));
        // Splitting on the page marker gives one leading part plus one part per page, so 3 means
        // the two pages from pdf().
        assertEquals(3, ps.split("%%Page: ").length);
        assertTrue(ps.contains("/NumCopies 1 "));
    }

    @Test
    public void reportsMissingPrinters() throws Exception
    {
        String pdf = pdf();
        assertEquals("!impressora", executar(null, "pdf", "Nenhuma", "1", pdf));
        assertEquals("!impressora", executar(null, "txt", "Nenhuma", "1", pasta.newFile().getPath()));
        int porta;
        // Port 0 asks for a free port, and closing the socket leaves nothing listening, so
        // pointing CUPS_SERVER there makes the printer lookup fail.
        try (ServerSocket livre = new ServerSocket(0))
        {
            porta = livre.getLocalPort();
        }
        assertEquals("!impressoras", executar("localhost:" + porta, "pdf", "Laser", "1", pdf));
    }

    private String pdf() throws IOException
    {
        File arquivo = new File(pasta.getRoot(), "duas.pdf");
        try (PDDocument documento = new PDDocument())
        {
            documento.addPage(new PDPage());
            documento.addPage(new PDPage());
            documento.save(arquivo);
        }
        return arquivo.getPath();
    }

    /** Runs main in a child JVM, since it ends with System.exit, and returns what it printed. */
    private static String executar(String cupsServer, String... args) throws Exception
    {
        // Four slots hold the java binary, -cp, the class path and the main class before the
        // arguments.
        String[] comando = new String[args.length + 4];
        comando[0] = System.getProperty("java.home") + "/bin/java";
        comando[1] = "-cp";
        comando[2] = System.getProperty("java.class.path");
        comando[3] = Printing.class.getName();
        System.arraycopy(args, 0, comando, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT);
        if (cupsServer != null)
        {
            pb.environment().put("CUPS_SERVER", cupsServer);
        }
        Process processo = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit status must be 0 even when main reports a code such as "!impressora".
        assertEquals(0, processo.waitFor());
        return saida.trim();
    }

    private static Set<String> jobs(String fila)
    {
        String[] nomes = new File(IMPRESSORAS, fila).list((d, nome) -> nome.startsWith("job-"));
        // list returns null for a missing directory, which counts as an empty set; the result is a
        // mutable HashSet so novoJob can removeAll from it.
        return new HashSet<>(Arrays.asList(nomes == null ? new String[0] : nomes));
    }

    /** Waits, 30 seconds at most, for CUPS to finish a job on the queue, and returns its data. */
    private static String novoJob(String fila, Set<String> antes) throws Exception
    {
        // 300 tries with 100 ms sleeps give the 30 second limit.
        for (int i = 0; i < 300; i++)
        {
            Set<String> novos = jobs(fila);
            novos.removeAll(antes);
            if (!novos.isEmpty())
            {
                File job = new File(new File(IMPRESSORAS, fila), novos.iterator().next());
                // ISO-8859-1 maps each byte to one char, so control bytes compare exactly.
                return new String(Files.readAllBytes(job.toPath()), StandardCharsets.ISO_8859_1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("CUPS did not finish a job on " + fila);
    }
}
