package org.apache.pdfbox.examples.printing;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JOptionPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * This is an example on how to print a PDF file.
 * 
 */
public final class Printing
{
    /**
     * This will print the documents data.
     * 
     * @param args Command line arguments.
     * 
     * @throws PrinterException If there is an error when printing.
     * @throws IOException If there is an error when loading document.
     * @throws PrintException If there if an exception while printing
     */
    public static void main(String[] args) throws PrinterException, IOException, PrintException
    {
// start as customization
String tipo = args[0]; // tipo do arquivo
// All four arguments are read before the mode is checked, so every mode, including "impressoras",
// needs four arguments.
String impressora = args[1]; // nome da impressora selecionada
Integer copias = Integer.parseInt(args[2]); // quantidade de cópias
String filename = args[3]; // caminho do arquivo

// Copies rejects values below 1, so zero or negative counts become a single copy.
if (copias<1) { copias=1; 
}
		
if(tipo.equals("impressoras")){
	// listar impressoras conectadas
	System.out.println(Printing.impressoras());
	System.exit(0);
}
		
if(tipo.equals("txt")){
	// carregar o arquivo txt
	String txt = Printing.Ler(filename);

	// enviar o comando de impressão txt
	Printing.imprimirTXT(txt,impressora,copias);
	System.out.println("oktxt");
	System.exit(0);

}
// end of customization

        PDDocument document = PDDocument.load( new File(filename) );
// start as customization
imprimirPDF(document, copias, impressora);
// end of customization
			
            System.out.println("ok");
			System.exit(0);
    }

	
public static void imprimirTXT(String txt,String impressora,int copias) throws PrintException, IOException {
	
  // Appends a form feed so the printer ejects the page after the text, before the blank lines and
  // the ESC 'm' sequence are sent.
  String texto = txt + '\f';
  
           String printerName = impressora;


// "padrao" and "selecione" are reserved names; any other value is looked up as a printer name.
if (impressora.equals("padrao")) {
    PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
    if (padrao==null){
			System.out.println("!impressora");
			System.exit(0);
    }
    printerName = padrao.getName();
    }
	
if (impressora.equals("selecione")) {
	PrinterJob pj= PrinterJob.getPrinterJob();
	boolean resp = pj.printDialog();
	if (!resp){
		System.out.println("cancelado");
		System.exit(0);
	}
	printerName = pj.getPrintService().getName();
}
			
			AttributeSet aset = new HashAttributeSet();
			aset.add(new PrinterName(printerName,null));
            // Only services with the given name that take the raw (AUTOSENSE) data are returned, and
            // the first of them is used.
            PrintService[] service = PrintServiceLookup
                            .lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, aset);
			if (service.length==0){
						System.out.println("!impressora");
						System.exit(0);
			}
			
			// texto seguido de linhas em branco e da sequência ESC 'm'
			InputStream is = new ByteArrayInputStream((texto+"\n\n\n\n\n\n\n"+(char)27+'m').getBytes("UTF8"));

			PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
			
			pras.add(new Copies(copias));
			pras.add(new JobName("ProntoSoft - documento de impressao",null));
			
			// AUTOSENSE lets the print service detect the data format from the bytes.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			
                 Doc doc = new SimpleDoc( is, flavor, null );

            DocPrintJob job = service[0].createPrintJob();

            job.print( doc, pras );			

			is.close();

        }	

	
private static void imprimirPDF(PDDocument document, Integer copias, String impressora) throws IOException, PrinterException {
    PrinterJob job = PrinterJob.getPrinterJob(); // printer job API
    job.setJobName("ProntoSoft - documento de impressao"); // nome da impressao

    PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
	boolean selecionado=false;
	// padrão do sistema
	  if (impressora.equals("padrao")){
		  // The job keeps its default print service.
		  selecionado=true;
	  }
	  // escolher manualmente
	  if (impressora.equals("selecione")){
		    boolean resp = job.printDialog();
			if (!resp){
				System.out.println("cancelado");
				System.exit(0);
			}
			selecionado=true;

	  }
	  // impressora nomeada: procurar pelo nome
	  if (selecionado==false){
          PrintService[] service = PrinterJob.lookupPrintServices();
          int count = service.length;
		  if (count==0){
					System.out.println("!impressoras");
					System.exit(0);
		  }
		  DocPrintJob docPrintJob = null;
		  boolean find=false;
          for (int i = 0; i < count; i++) {
          if (service[i].getName().equalsIgnoreCase(impressora)) {
                docPrintJob = service[i].createPrintJob();
            	find=true;
            	// Setting i to count stops the loop at the first case-insensitive name match, so
            	// later services with the same name are ignored.
            	i=count;
          }
              }  
          if (find==false){
					System.out.println("!impressora");
					System.exit(0);
          }
		  // The DocPrintJob only carries the matched service over to the PrinterJob.
		  job.setPrintService(docPrintJob.getPrintService());
	  }
	  	  
    job.setPageable(new PDFPageable(document));
    attr.add(new Copies(copias)); // conseguir informar as copias que devem ser impresas
    job.print(attr); // imprimir conforme definido nos atributos
}

	/**
	 * This will load file contents.
	 *
	 */
	public static String Ler(String nome) {
	String l="";	
    try {
      FileReader arq = new FileReader(nome);
      BufferedReader lerArq = new BufferedReader(arq);
      String linha = lerArq.readLine(); // lê a primeira linha
      int i=0;
      // a variável "linha" recebe o valor "null" quando o processo
      // de repetição atingir o final do arquivo texto
      while (linha != null) {
          // Lines are joined with "\n" and no trailing newline, so "\r\n" endings come out as
          // "\n". An empty file gives "".
          if (i>0){
          l=l+"\n"+linha;
          }else{
          l=l+linha;
          }
       linha = lerArq.readLine(); // lê da segunda até a última linha
       i++;
      }
      arq.close();
	  return l;
    } catch (IOException e) {
		 int option = JOptionPane.showConfirmDialog(null, "Nao foi encontrado o arquivo do sistema em sua maquina, algo parece estar errado em sua instalacao:\n"+nome+"\n Clique em ok para continuar ou cancelar para encerrar o aplicativo!", "Algo errado!", JOptionPane.OK_CANCEL_OPTION);
		 // OK returns whatever text was read before the failure, possibly "".
		 if (option == JOptionPane.OK_OPTION ){
			 return l;
		 } else {
			 System.exit(0);
		 }
    }
	return l;
	}
	

  public static String impressoras() {
	  String imps = "";
       for (PrintService p : PrinterJob.lookupPrintServices()) {
			// Names are concatenated with no separator, so printers A and B give "[+]A[+]B". No
			// printers gives "".
			imps = imps+"[+]"+p.getName();
		}
	  return imps;
  }



}
