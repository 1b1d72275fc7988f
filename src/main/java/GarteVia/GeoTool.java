package GarteVia;

import WelroRel.ClsUtils;

import java.util.Vector;

public class GeoTool {
	 /**
	 * pszIn - In Ansi
	 * pszOut - out Ascii
	 * */
	private static String [] pszIn = {"Ä","Ö","Ü","ß"};
	private static String [] pszOut = {"AE","OE","UE","SS"};
	
	
	/**
	 * These counts bound the loops over the tables below and must equal their lengths. In pair
	 * tables, even indices hold the pattern and odd ones the replacement.
	 */
	static int nStreetFilterNF=16; 
	static int nStreetName=9; 	 
	static int nStreetNormform=34; 
	static int nStreetTransEnd=16; 
	static int nSoundexChar=12; 
	static int nCommonStreetFilter=13; 
	/**
	 * These characters become spaces in Normalize. '.' is not listed, so abbreviation dots survive
	 * until the final collapse.
	 */
	static char [] pszSpecialCharacter={'-','\"','/','\'','\\',',','(',')',':','#','_'};
	// für Straßenbezeichner -- Reihung beachten !!!	
	static String [] paExtStreetFilter={" STRAßE","STRAßE"," WEG","WEG "," GASSE","GASSE",
			" GÄßCHEN","GÄßCHEN"," PLATZ","PLATZ"," RING"," GARTEN","GARTEN"," ALLEE","ALLEE"," UFER"};
	// für Straßen Namen
	static String [] paCommonStreetFilter={"SANKT","BAPTIST","DOKTOR","PROFESSOR","PFARRER",
			"JOSEF","JOHANN","SEBASTIAN","MICHAEL","FERDINAND","ANTON","NIKOLAUS","ALEXANDER"  	  }; 
	
	
	// für Strassennamen
	static String [] paStreetName={"STRAßE","WEG","GASSE","GÄßCHEN","PLATZ","RING","GARTEN","ALLEE","UFER"};
	/**
	 * Tried in order and only the first hit is expanded, only when the text ends in '.'.
	 * "HAUPTSTR." becomes "HAUPT STRAßE".
	 */
	static String [] paStreetTransEnd={
		"STR.", " STRAßE","W."," WEG","RG."," RING","G. "," GASSE","GÄß. "," GÄßCHEN","PL. ",
		" PLATZ","GTN. "," GARTEN ","ALL. "," ALLEE"};
	/**
	 * Matched against normalized text with a trailing space appended, so "STR " also matches at
	 * the very end. Only the first occurrence of each pattern is replaced.
	 */
	static String [] paStreetNormform={
		 "STR "," STRAßE","STRASSE "," STRAßE","DR.", " DOKTOR","PROF.", " PROFESSOR",
		 "BÜRGERM.", " BÜRGERMEISTER","BGM.", " BÜRGERMEISTER",
		 "ST.", " SANKT","BAPT.", " BAPTIST","PF.", " PFARRER","JOS.", " JOSEF",
		 "JOH.", " JOHANN","SEB.", " SEBASTIAN","MICH.", " MICHAEL","FERD.", " FERDINAND",
		 "ANT.", " ANTON","NIK.", " NIKOLAUS","ALEX.", " ALEXANDER"};
	
	// für den phonetischen Suchmodus
	static String [] paSoundexChar={"SCH","S","CK","K","CH","H","TH","T","TZ","Z","QU","K"} ;
	         
	// für die Hilfsstraße  -- Reihung beachten
	static String [] paExtHelpStreetFilter={"RING ","UFER"," AM", 
	                                        "AM ", " AN","AN ",
	                                        " AUF","AUF ",
	                                        " DER","DER ",
	                                        " DEM","DEM ",
	                                        " ALTE","ALTE ",
	                                        " IM","IM ",
	                                        " IN","IN ",
	                                        "VOR "}; 
	
	
	 /**
	  * Filled by InitGeoTool and null until it runs; Normalize, Soundex and ReplaceGermanLing
	  * index into them.
	  */
	 static char [] pbLetterKod;   
	 static char [] szAlphabetNorm;
	 
	 public static void InitGeoTool(){
		 pbLetterKod = new char [256];
		 szAlphabetNorm =new char[256];
		 for (int i=0;i<=255;i++){
			 pbLetterKod[i]=(char)i;
			 // Non-lowercase characters keep their code unless listed in pszSpecialCharacter;
			 // lowercase ones are uppercased.
			 if(!Character.isLowerCase((char)i)) {
				 szAlphabetNorm[i]=(char)i;
				 for (int j=0;j < pszSpecialCharacter.length;j++){
					 if( ((char)i) == pszSpecialCharacter[j]) {
						 szAlphabetNorm[i] =' '; break;	 
					 }
					
				 }
			 }
			 else
				 szAlphabetNorm[i]=Character.toUpperCase((char)i);
		 }
	 
		 // Stops at the closing {0,0} entry of psLetter. A second value of 0 maps the letter to a
		 // space, which Soundex drops.
		 for (int i =0;psLetter[i][0] != 0;i++) {
		 	if( psLetter [i][1] == 0)
		 		pbLetterKod[psLetter[i][0]&0xff] = ' ';
		 	else
		 		pbLetterKod[psLetter[i][0]&0xff]  = psLetter[i][1];
		 }
	 }
	 	
	
		/**
		 *
		 * Auftrennen von Adressen (enthalten in 'Input') in Straße und house number.
		 *  
		 * @param input 
		 * @return ein Vector mit 0 - Straßenname und 1- house number
		 */
		public static Vector<String> SplitStreetNumber(char[] input){
			// Fixed buffers of 64 separators and 128 characters. Longer input throws
			// ArrayIndexOutOfBoundsException, which the catch below turns into the whole input as
			// street with an empty number.
			int[] houseNumberIdx= new int[64]; char [] szNoHouseNumber =new char[128]; int nCharCount=0; int nSpaceCount=0;
			Vector<String> vResult=new Vector<String>();
			int i=0;
			try{
				 

				while(i < input.length) {
			
					if (input[i]==' '){
						// Runs of spaces collapse into one separator; houseNumberIdx keeps the
						// buffer position of every separator.
						houseNumberIdx[nSpaceCount++]=nCharCount;
						szNoHouseNumber[nCharCount++]=input[i++];
						while (i < input.length && input[i] ==' ') i++; 
					}
					else if (input[i] >= '0' && input[i] <= '9'){
						// Hausnr
						if (nCharCount > 0 &&  (input[i-1] != ' ' && (input[i-1]< '0' || input[i-1] > '9'))){
							// vor dem numerischen Wert fehlt ein Trennzeichen
							
							if (nSpaceCount > 1 && houseNumberIdx[nSpaceCount-1] +2 >  nCharCount){
								// in dieser Ziffernfolge kann kein House number enthalten sein
								houseNumberIdx[nSpaceCount++]=nCharCount;
								szNoHouseNumber[nCharCount++]=' ';
								}
							else{
								if (nSpaceCount >=0 && nCharCount > 1){
									// teile auf
									houseNumberIdx[nSpaceCount++]=nCharCount;
									szNoHouseNumber[nCharCount++]=' ';
								}
							}	
						}
						szNoHouseNumber[nCharCount++]=input[i++];
						// Kontrolliere das Ende 
						if (i < input.length){
							// A letter directly after a digit is split off too, so "Main 5a"
							// yields street "Main" and number "5 a".
							if (input[i] != ' ' && input[i] != 0  && (input[i]< '0' || input[i] > '9')){
								houseNumberIdx[nSpaceCount++]=nCharCount;
								szNoHouseNumber[nCharCount++]=' ';
							}
							
						}
					}
					else  szNoHouseNumber[nCharCount++]=input[i++];
				}
				if (nSpaceCount== 0){
					// es war kein Hausnr enthalten!
						vResult.addElement(new String (szNoHouseNumber,0, nCharCount));
						vResult.addElement("");
						return vResult;
				}
				// bestimme "letzte" HouseNumber
				int nStreetHouseNumber=-1;
				// Walks back from the last separator. It stops at a token starting with an ASCII
				// letter once a digit token is found; a digit token cut off from the current pick
				// by a non-letter token replaces it.
				for (i=nSpaceCount-1; i >= 0;i--){
					if (szNoHouseNumber[houseNumberIdx[i] +1] <='9' &&
							szNoHouseNumber[houseNumberIdx[i] +1] >='0'){
						// enthält eine Hausnr ?
						if (nStreetHouseNumber < 0) nStreetHouseNumber=i;
						else{
							if ((nStreetHouseNumber-1) != i) nStreetHouseNumber=i;
						}
					}	
					else if ((szNoHouseNumber[houseNumberIdx[i] +1] >='a'  && szNoHouseNumber[houseNumberIdx[i] +1] <='z') || 
					   (szNoHouseNumber[houseNumberIdx[i] +1] >='A'  && szNoHouseNumber[houseNumberIdx[i] +1] <='Z')){
					   // beende die Suche 
							if (nStreetHouseNumber >= 0) break;	
					}
					
				}
				if (nStreetHouseNumber < 0){
					// es war keine Hausnr enthalten
						vResult.addElement(new String (szNoHouseNumber,0, nCharCount));
						vResult.addElement("");
						return vResult;
				}
				// bereite Ergebnis vor
				szNoHouseNumber[houseNumberIdx[nStreetHouseNumber]]='\0';
				vResult.addElement(new String(szNoHouseNumber,0,houseNumberIdx[nStreetHouseNumber]));
				vResult.addElement(new String(szNoHouseNumber,houseNumberIdx[nStreetHouseNumber]+1,
						nCharCount-houseNumberIdx[nStreetHouseNumber]-1));
				return  vResult;
		
			}catch(ArrayIndexOutOfBoundsException eOb){
		 	 	vResult.removeAllElements();
				vResult.addElement(new String(input));
				vResult.addElement("");}
			return vResult;
		}


	 /**           Für UK-Adressen, Source Adresse, Target hno, street      
	 * ist die House number dem Straßennamen voran gestellt?
	 * 
	 * @param SSource Adresse
	 * @param OTarget street und hno
	 */
	public static void UKSplitStreetHno(String SSource, String [] OTarget){
		// OTarget needs at least two slots: [0] street, [1] number.
		OTarget[0]="";
		OTarget[1]="";
		int nFirstDigit=-1; int nFirstSpace=-1; int nComma=-1;
		char [] sString =SSource.toCharArray();
		int i=0;
		while(i < sString.length) {
			if (sString[i]>='0' && sString[i]<='9'){
				if (nFirstDigit < 0){
					 // ein mögliches House number
					 nFirstDigit=i;
					 // Only the first space after the first digit counts as the end of the number.
					 nFirstSpace=-1;
					 }
				}
			else
				if (sString[i]==' '){
					if (nFirstSpace < 0) nFirstSpace=i;
				}
				else if (sString[i]== ',' && nComma < 0) {
					nComma=i;
					// A comma before any digit discards a space seen so far.
					if (nFirstDigit < 0 && nFirstSpace >= 0) nFirstSpace=-1;
				}
			 i++;
		 }
		// No digit, or no space after it: the whole source is the street.
		if (nFirstDigit < 0 ||  nFirstDigit > nFirstSpace){
			// kein House number vor dem Straßennamen gefunden !
			OTarget[0]=SSource;
			return;
		}
		if (nComma > nFirstSpace){
	 		// die Straße kommt nach Plansymbol
			OTarget[1]=SSource.substring(nFirstDigit,nFirstSpace);
			
			String str = SSource.substring(nComma+1).toUpperCase();
			// After the comma, a part naming ROAD or STREET is taken as the street; otherwise the
			// street is the text between number and comma.
			if(str.indexOf("ROAD") < 0 && str.indexOf("STREET") < 0)
				OTarget[0]=SSource.substring(nFirstSpace+1,nComma);
			else 
				OTarget[0]=SSource.substring(nComma+1);
			return;
		}
		// es wurde ein Plansymbol nach dem Straßennamen gefunden (oder das Komma folgt direkt der house number)
		OTarget[1]=(nComma+1 == nFirstSpace) ? SSource.substring(nFirstDigit,nComma) : SSource.substring(nComma+1,nFirstSpace);
		OTarget[0]=SSource.substring(nFirstSpace+1);
		return;
	}

	/********************************************************************************
	 *
	 * ersetzt einen String innerhalb Source String
	 * @param Source ist der Sourcestring
	 * @param Pattern ist das zu ersetzende Pattern
	 * @param Substitute ist das substitute pattern
	 * @return liefert den String in dem der Pattern durch Substitute ersetzt wurde 
	 */
	public static String ReplaceString(String Source,String Pattern,String Substitute){
	 int nResultString; int nFrom=0;
			// hinter dem eingesetzten Substitute weitersuchen
			while( (nResultString=Source.indexOf(Pattern,nFrom))  >= 0){
				 // Searching resumes after the inserted Substitute, so a Substitute containing
				 // Pattern is not replaced again.
				 nFrom=nResultString+Substitute.length();
				 if (nResultString == 0) {
					// Sobald der Transferstring erstes Element des Original Strings ist
					Source=Substitute+Source.substring(nResultString+Pattern.length());
					continue;
				}
				if (!(nResultString < Source.length() )) {
					// wenn der transferstring das letzte Element des Original-
					// Strings ist
					Source = Source.substring(0,nResultString)+ Substitute;
				}
				 else {
						Source= Source.substring(0,nResultString)+Substitute+Source.substring(nResultString+Pattern.length());
				 }
			}
		return Source;
	}	

	/********************************************************************************
	 *
	 * normalisiert einen String, bzw ersetzt in einem um  Ä,Ö,Ü,ß
	 * @param Source ist der Sourcestring
	 * @return liefert den normalisierten String mit ersetzten Umlauten
	 */

	public static String ReplaceGermanLing(String Source){
		String Pattern;
		String Substitute;
		int nResultString;
		// Normalize needs InitGeoTool and uppercases lowercase umlauts first. "Müllerstraße" ends
		// as "MUELLER STRASSE".
		Source = GeoTool.Normalize(Source);
	
		for (int i=3;i>=0;i--){
			Pattern=pszIn[i];	 Substitute = pszOut[i];
			while( (nResultString=Source.indexOf(Pattern))  >= 0){
				 if (nResultString == 0) {
					// Sobald der Transferstring erstes Element des Original Strings ist
					Source=Substitute+Source.substring(nResultString+1);
					continue;
				}
				if (!(nResultString < Source.length() )) {
					// wenn der transferstring das letzte Element des Original-
					// Strings ist
					Source = Source.substring(0,nResultString) + Substitute;
					continue;
				}
				Source= Source.substring(0,nResultString)+Substitute+Source.substring(nResultString+1);
			}
		}
		return Source;
	}	
	
	 /**
	  * Berechnet und übergibt das Übereinstimmungskriterium zwischen zwei Strings in Prozent.
	  *
	  * @param pszTarget
	  * @param pszSource
	  * @return der Übereinstimmungswert, 0 wenn einer der Strings leer ist
	  */
	   public static float GetStringMatchingEx(String  pszTarget,String  pszSource ){
	 	
	 	  int nRun =0;		// gefundene Übereinstimmungslänge
		  int nRunSave = -1;	// die Länge des zuletzt gespeicherten Runs
		  int nGSaveFirst = -1;	// Übereinstimmungsposition des ersten gleich guten Runs
		  int nG = 0;		// Startindex für die Übereinstimmung im kürzeren String
		  int nGSave = 0;	// die Übereinstimmungsposition im längeren String

		  int nTargetLen= pszTarget.length();
		  int nSourceLen=  pszSource.length();
		  int nFirstRunPositionPrevious =0;
		  char [] szMin;
		  char [] szMax ;

		  
		  // Returns 0 when either string is empty, before any array is sized from the lengths.
		  if (nTargetLen <= 0 || nSourceLen <= 0) return 0; 
		  
		  if (nTargetLen < nSourceLen) {
			szMin= pszTarget.toCharArray();
			
		  	 szMax=pszSource.toCharArray();
		  }
   	 	   else {
   	 	  		szMin= pszSource.toCharArray();
   	 	  		szMax = pszTarget.toCharArray();
   	 	  		int nTmp =nSourceLen;
   	 	  		nSourceLen = nTargetLen;
   	 	  		nTargetLen = nTmp;
   	 	   }
		  // ab hier: nTargetLen ist die Länge von szMin, nSourceLen die von szMax
		  // speichere recherchierte Zeichen
		boolean [] pbTargetUsed= new boolean [nTargetLen]; boolean [] pbSourceUsed=new boolean[nSourceLen];
		  
		int [] pnSaveRun= new int [nTargetLen]; 
		int [] pnSaveG= new int [nTargetLen];
		 int i;
		 for (  i=0;i < nTargetLen;i++ ) {pbTargetUsed[i]=false;
		 									pbSourceUsed[i]=false; 
		 									pnSaveRun[i]=0;pnSaveG[i]=0;}
		 for (  i =nTargetLen;i < nSourceLen ;i++ ) pbSourceUsed[i]=false;
		  
		 // vergleiche die beiden Werte
	 	 int G=0; int GIdx=0;
	 	// Greedy matching. Each pass finds the longest run of equal, still unused characters
	 	// between szMin and szMax, records it at pnSaveRun[nG]/pnSaveG[nG], marks both sides used,
	 	// and repeats until a pass finds no run.
	 	while (true){
	 		if (G >= nSourceLen) {
	 			if (nRun == 0) break;	// kein weiteres Run gefunden
	 			
	 			// If this run is as long as the previous one, it takes the first equally good
	 			// position when that lies after the previous run, so runs keep their order in
	 			// szMax.
	 			if (nRunSave == nRun && nGSaveFirst > nFirstRunPositionPrevious)
	 				nGSave = nGSaveFirst;
	 			nRunSave = nRun;
	 			// speichere das Run und markiere die Zeichen als verbraucht
	 			pnSaveRun[nG]= nRun;
	 			pnSaveG[nG]= nGSave;
	 			int II =nG; int JJ=nGSave;
	 			for (int n =0; n < nRun; n++ ) {pbTargetUsed[II++]=true;
	 			                                pbSourceUsed[JJ++]=true;}
	 			G = 0;
	 			// After storing a run, the scan of szMax restarts at its first unused character.
	 			for (GIdx =0; G < nSourceLen && pbSourceUsed[GIdx]; GIdx++,G++ ) {}
	 			nFirstRunPositionPrevious = nGSave;
	 			nRun = 0;
	 			nGSaveFirst = -1;
	 			continue;
	 		}
	 	
	 		// ermittle naechstes Run ab der Position G im längeren String
	 		int T = 0; int TIdx = 0; int k = GIdx;
	 		while (T < nTargetLen && pbTargetUsed[T]) {T++; TIdx++;}
	 		i = T; int j = G;
	 		while (T < nTargetLen) {
	 			if (i < nTargetLen && j < nSourceLen && !pbTargetUsed[TIdx] &&
	 					szMin[i] == szMax[j] && !pbSourceUsed[k]) {
	 				i++; j++; TIdx++; k++;
	 				continue;
	 			}
	 			int nLen = i - T;
	 			// On equal length, the run starting earlier in szMin wins; at the same start, the
	 			// later position in szMax wins.
	 			if (nLen > nRun){
	 				// das ist ein besseres run
	 				nRun = nLen;
	 				nG = T;
	 				nGSave = G;
	 			}
	 			else if (nLen == nRun && nLen > 0){
	 				// das ist ein gleich gutes run
	 				if (T < nG) {
	 					nG = T;
	 					nGSave = G;
	 				}
	 				else if (T == nG && T != 0){
	 					// wenn der Zeichensatzindex Source der der anderen Run größer ist
	 					// dann nimm dies
	 					if (nGSaveFirst < 0) nGSaveFirst = nGSave;
	 					if (G > nGSave) {
	 						nG = T;
	 						nGSave = G;
	 					}
	 				}
	 			}
	 			if (++T < nTargetLen)
	 				for (TIdx = T; T < nTargetLen && pbTargetUsed[TIdx]; TIdx++, T++) {}
	 			i = T; j = G; k = GIdx;
	 		}
	 		if (++G < nSourceLen)
	 			for (GIdx = G; G < nSourceLen && pbSourceUsed[GIdx]; GIdx++, G++) {}
	 	}
	
	   float fSpaceLen=0.0f; float fSpaceLen1=0.0f;
	   int nLenDiff = nSourceLen-nTargetLen;
	   // nLenDiff is never negative here because of the swap above. Weight per non-space
	   // character, e.g. lengths 6 and 9 give 6/3 = 2.0; equal lengths use nTargetLen.
	   if ( nLenDiff> 0)     fSpaceLen=(float) nTargetLen/nLenDiff;
	   else fSpaceLen=nTargetLen;
	   // fMaxB is the score of a perfect aligned match: each position p adds nTargetLen-p, plus 1,
	   // plus 1 for a space or fSpaceLen otherwise. For identical "ABC": 6+3+9 = 18.
	   float fMaxB = nTargetLen*(nTargetLen + 1) / 2+nTargetLen;
	   float fMaxB1 = 0;
	   for (i=0;i < nTargetLen;i++){
		   if (szMin[i] == ' ') fMaxB += 1; else fMaxB += fSpaceLen;
	   }
	   // The score from the longer string's side is only built for unequal lengths. fCurrentB1 and
	   // fMaxB1 stay 0 otherwise and are not used.
	   if (nLenDiff != 0){
	   	   if (nLenDiff < 0) fSpaceLen1=(float)nSourceLen/ (nLenDiff*(-1)) ;
	   	   else fSpaceLen1 = nSourceLen;
		   fMaxB1 = nSourceLen*(nSourceLen + 1) / 2 + nSourceLen;
		   
		for (i=0;i <nSourceLen;i++)
			if (szMax[i]==' ')
				fMaxB1 += 1; else fMaxB1 += fSpaceLen1;
	   }

	   float fCurrentB= 0;  float fCurrentB1 = 0;
	   int nGap=0;

	   // Bestimme die Güte der Übereinstimmung
 	   int smatches=0;
 	   int nSameStringAfter =1;
 	   int nPreviousPosMin=-1;
 	   int nPos=0; int jj=0;
	   int nlongDistance=-1;
	   int nSubStringDistance =0;
	   boolean boSpace=false,boSpaceSource=false;

	// das Run 
	for (int i0 =0; i0 < nTargetLen;i0++)
	{
	  if (pnSaveRun[i0] > 0){		// gibt es denn ein run ?
		 	int j0=pnSaveG[i0]; 
		 	int nlen = pnSaveRun[i0];   
	
		 	// A single-character run shifted by more than 10 positions is treated as chance and
		 	// adds nothing to the score.
		 	if (Math.abs(j0 - i0) > 10 && nlen == 1) continue;
		 	boSpaceSource=false;
		 	if (i0 == 0 || szMin[i0-1] == ' ')  boSpaceSource= true; 
		 	else for (jj =i0;jj < i0+ nlen;jj++)	if (szMin[jj]==' ') { boSpaceSource=true;break;}
		 
	 
		 	// Runs are visited in szMin order. If one lands at or left of an earlier run in szMax,
		 	// the order has crossed and the final boost is blocked.
		 	if (j0 > nPreviousPosMin)  {
		 		// Übereinstimmung ist nicht nach links innerhalb der beiden Strings verschoben worden
		 		 nPreviousPosMin=j0;
		 	}else 	nSameStringAfter = 0;
		 		
		 	if (nlen > nlongDistance){ 
		 		 nlongDistance = nlen;
		 		// boSpace is set only for a long run (the whole shorter string or more than 7
		 		// characters) that touches or spans a space in szMax.
		 		if (nlongDistance == nTargetLen || nlongDistance > 7){
		 			// verletzt das lange Run eine Wortgrenze?
		 			if (	(j0 > 0 && szMax[j0-1]==' ') || 
		 			    	((j0+ nlongDistance < nSourceLen && 
		 			    	(szMax[j0+ nlongDistance] ==' ' || szMax[j0] == ' ')))){
		 					boSpace = true;  
		 				}
		 			else{
		 					 for (jj = j0;jj < j0+ nlen;jj++)	
								 if (szMax[jj]==' ') {  boSpace=true; break;}
 		 				}
		 		}		
		 	}
		  	//	    Ermittle den Übereinstimmungswert
		  	nPos = i0;
		  	int nPosG = j0;
		  	for (int T=0;T < nlen;T++,nPos++,nPosG++) {
	
		  		if ( szMin [nPos] ==' ') {fCurrentB+= nTargetLen-nPos+1;}
					else{
						fCurrentB+= nTargetLen-nPos+fSpaceLen;
					}		  

	  			if (nPos != nPosG ){
	    				// die Übereinstimmung ist verschoben
		    				fCurrentB -=(1.0f/nlen);
	    						if ((!boSpaceSource) && (nlen < 2 || nPos==0))  fCurrentB -= fSpaceLen; 
	    						//zähle die Gaps
	    						nGap++;
	      		}
		  		else{
			    		// die Übereinstimmung ist auf der alten Position
			     		smatches++;

					}
				fCurrentB +=1; // stimmt Target und Source überein
			  }
			  // A single-character run pushes nSubStringDistance far below 2, so the
			  // "nTargetLen-1" boost case below cannot fire.
			  if (nlen == 1){
					nSubStringDistance=-99;
			  }
			 	else 
			  		nSubStringDistance++;	
			  // Lasse nun das gleiche für den Source
				if (nLenDiff != 0) {
					nPosG = pnSaveG[i0];
					nPos = i0;
			    		   for (int T=0; T < nlen; T++,nPosG++,nPos++){
	 
						if ( szMax [nPosG] ==' ') fCurrentB1+= nSourceLen-nPosG+1;
							else 
								fCurrentB1+= nSourceLen-nPosG+fSpaceLen1;

		  					if (nPosG != nPos){
	    							fCurrentB1 -=(1.0f/nlen);
				    					if (!boSpaceSource && (nlen < 2 || nPosG==0) )  fCurrentB1 -= fSpaceLen1; 
							}
				 		 fCurrentB1 +=1; // stimmt Target und Source überein
		   		 	}
				}
	  	// Skip the rest of this run in szMin; the loop's i0++ completes the step.
	  	i0 += pnSaveRun[i0] - 1;
		}
	}

	  int nMatches= smatches+nGap;
	  
	  // Equal lengths are scored from the shorter side only.
	  if (nLenDiff == 0) {
		  //	Gleich lange Strings
	   float fPro= fCurrentB*100/fMaxB;
	   // Everything matched in sequence. Short strings are pulled into 80..90 and longer ones
	   // halfway to 100, so identical "ABC" returns 90 while identical strings longer than 5
	   // return 100.
	   if (smatches == nTargetLen-1 || nMatches == nTargetLen){
		  //	Alles Hintereinander
		if (nTargetLen <= 5){
			fPro = 80 + fPro*10/100;
		}
		else{ 
			fPro = fPro+(100-fPro)/2;
		}
		return fPro;
	    }
		
		if (nGap >smatches) fPro -= 5;		// Übereinstimmungen sind verschoben
		return fPro;
	  }


 	  //	Überprüfe alle Fälle
 	  float fPro1=0; float fPro2=0; float fPro3=0; 

	  fPro1 = 100 * fCurrentB / fMaxB;
 	  fPro2 = 100 * fCurrentB1 / fMaxB1;		
 	  fPro3 = (fPro1+fPro2)/2.0f;

 	  // War das Run kein zusammenhängendes String oder 
 	  // traten zu viele Übereinstimmungen auf, aber nur
 	  //  wenige Übereinstimmungen, dann erhöhe den
 	  // Übereinstimmungswert
 	  if (nSameStringAfter != 0 && fPro3 < 80 && fPro2 > 30 && 
               	 (  nMatches == nTargetLen  				// alles hintereinander
               	 || nMatches == nSourceLen	// alles hintereinander
               	 || nMatches == nTargetLen-1 && nSubStringDistance == 2 && nLenDiff < 5
		 			|| nlongDistance > 10 && nTargetLen-nMatches < 4) && // lange Strecke eindeutig
		 			  (boSpace || fPro1 > 60 && fPro2 > 60 || nLenDiff < 4))
                     	fPro3 = 80 + fPro3*10/100;
 	  return fPro3;
	 }    
   	
  
  
	/**
	 * Set by every ModifyCity call; true when the result was cut or starred.
	 */
	public static boolean bModifyCheck;
 	/***********************************************************
	 *
	 * Prüfe Cityname auf Trennzeichen und setze Wildcardzeichen '*'
	 * 
	 * @param Source
	 * @return ModifiedCity
	 */
	public static String ModifyCity(String Source){
			int nBloc; 
			bModifyCheck=false;
				 
			// Cut at the first '/', else '-', else ',', else '(': the priority decides, not the
			// earliest position. "Frankfurt/Main" gives "Frankfurt" with no '*'. A separator at
			// position 0 is ignored.
			nBloc =Source.indexOf('/');
			if ( nBloc < 0) {
					nBloc =Source.indexOf('-');
				 	if ( nBloc < 0) {
				 			nBloc =Source.indexOf(',');
				 			if ( nBloc < 0)
			 					nBloc =Source.indexOf('(');
				 	  	}
			}
				
			if ( nBloc > 0) {
					bModifyCheck=true;
					return Source.substring(0,nBloc);
			}
						
			char [] sBlanks ={' ','.'};
			for (int n =0;n < sBlanks.length;n++){
				nBloc = Source.indexOf(sBlanks[n]);
				//Leerzeichen gefunden, Wildcardzeichen setzen
				while (nBloc > 0){
					// A separator already after '*' or '.' is skipped, so no word is starred
					// twice.
					if (Source.charAt(nBloc-1) == '*' || Source.charAt(nBloc-1) == '.')
						{
						nBloc = Source.indexOf(sBlanks[n],nBloc+1);
					  	continue;
					  	}
					nBloc++;
					if (nBloc == Source.length()){
			    			bModifyCheck=true;
			    			return Source.substring(0,nBloc-1)+"*";
					}
					bModifyCheck=true;
					// The separator itself becomes the '*'. "Bad Homburg" becomes "Bad* Homburg*",
					// "St. Ingbert" becomes "St* Ingbert*".
					if ( Source.charAt(nBloc) != ' ')
						 Source = Source.substring(0,nBloc-1) + "* " + Source.substring(nBloc);
					else Source = Source.substring(0,nBloc-1) + "*"+ Source.substring(nBloc);
					nBloc = Source.indexOf(sBlanks[n],nBloc+1);
				}	 
			}
			if (bModifyCheck && Source.charAt(Source.length()-1) != '*') Source += "*";
			return Source;
		}

 
	/*********************************************************************************
	 * Fügt vor einer am Ende stehenden Nummer ein Leerzeichen ein
	 *
	 * @param Source
	 * @return modified Source
	 */
	public static String ModifyStreetWithNumber(String Source){
			// Walks back over trailing digits. "Bahnhofstr12" becomes "Bahnhofstr 12"; text
			// without trailing digits, all digits or "A 12" stays as is.
			int nBlock = Source.length()-1; boolean bFind=false;
			while (nBlock >= 0)
		 	{
			 char x = Source.charAt(nBlock--);
			 if ((x > '9'  ) || (x< '0'  )) break;
		  	else bFind = (nBlock >= 0 && Source.charAt(nBlock)!=' ');
			}
			if (bFind) return Source.substring(0,nBlock+2)+ " "+Source.substring(nBlock+2);
			return Source;	
	}
  
	/*********************************************************************************
	 *
	 * Versieht die Wörter eines Streetnames mit dem Wildcardzeichen '*'
	 *
	 * @param Source
	 * @return modified street
	 */
	public static String  ModifyStreet(String Source){
	String strSource=Source.replace('.',' ').trim();
	int index = strSource.indexOf(' '); int nOldIndex=0;
	while (index > 0) {
		boolean bIsNumber=false;
		// nOldIndex stays 0, so the join only applies when the first word is one character
		// followed by a digit: "A 66" becomes "A66*".
		if (index - nOldIndex == 1){
			// z.B. A 66
			char c = strSource.charAt(index+1);
			if (c <= '9' && c >= '0') { strSource =strSource.substring(0,index)+strSource.substring(index+1); bIsNumber=true; }
		}
		if (!bIsNumber){
			// prüfe das index Zeichen auf whitespace
			if (strSource.charAt(index -1) != ' '){
				index++;
				if (index == strSource.length()) return strSource.substring(0,index-1)+"*";
				if (strSource.charAt(index) != ' ')  strSource = strSource.substring(0,index - 1) + "* " + strSource.substring(index);
				else strSource = strSource.substring(0,index - 1) + "*"+ strSource.substring(index);
				}
			else{
				// entferne doppeltes Leerzeichen
				strSource = strSource.substring(0,index - 1) + strSource.substring(index);		
			}
		}
		if (index >=strSource.length()) break;
		index = strSource.indexOf(' ',index+1); 
	}
	return strSource + "*";
}
	/**
	 * Lesefreundliche Transferfunktion für Suche
	 * 
	 * @param passed
	 * @return
	 */
	public static String ModifyExp2Search(String passed) {
		
		
		if(passed.length() > 1){
			String strings[] = new String[16];
			int nWords;
			
		
			passed =passed.replace('*',' ').trim();
			nWords=ClsUtils.SplitStringParam(passed.toCharArray(),'"',' ',true,strings);
			StringBuffer strBuf= new StringBuffer();
			
			synchronized (strBuf){
				for (int i =0;i< nWords;i++)
				{
					int nLen = strings[i].length();
					// Each word longer than one character loses its last character and gets '*';
					// one-character words are dropped. Input of at most one character comes back
					// trimmed and unchanged.
					if (nLen>1){
						strBuf.append(strings[i].substring(0,nLen-1));
						strBuf.append("* " );
					}
				}
			}
			return strBuf.toString().trim();
		}	
		
		return passed.trim();
	}		  	

	/**
	 * Transferfunktion für Phonetischen Modus
	 * 
	 * @param name
	 * @return
	 */	
	public static String Soundex(String name) {
		String strings[] = new String[16];
		int nWords; 
		
		name =name.trim().toUpperCase();
		nWords=ClsUtils.SplitStringParam(name.toCharArray(),'"',' ',true,strings);
		StringBuffer stringBuffer = new StringBuffer();
		synchronized (stringBuffer) {
			for (int i = 0; i < nWords; i++) {
				int nLen = strings[i].length();
				if(nLen > 1){
					name = strings[i];
					name = name.substring(1);
					// Digraph replacements run in table order; SCH must come before CH, or SCH
					// would turn into SH.
					for (int j=0; j < nSoundexChar ;j += 2) {
						int nPos;
						while ((nPos=name.indexOf(paSoundexChar[j])) >= 0) 
							name=name.substring(0,nPos)+paSoundexChar[j+1]+
								name.substring(nPos+paSoundexChar[j].length());
					}
					StringBuffer stringBuf = new StringBuffer();
					char chVorZeichen = '~';
					// Codes mapped to a space are dropped without resetting chVorZeichen, so equal
					// codes around a vowel collapse as well. "SCHMIDT" gives "SHMD".
					for (int j =0; j < name.length();j++) {
						char chCode=pbLetterKod[name.charAt(j)&0xff];
						if ((chCode != chVorZeichen) && (chCode != ' ')) {
							stringBuf.append(chCode);
							chVorZeichen = chCode;
						}
					}
					// The first letter of each word is kept as written; one-character words are
					// kept unchanged.
					stringBuffer.append(strings[i].substring(0,1)); 
					stringBuffer.append(stringBuf.toString());
					stringBuffer.append(' ');
				}
				else {
					if (nLen != 0) {
						stringBuffer.append(strings[i].substring(0,1));
						stringBuffer.append(' '); 
					}
				}
			}
		}
		return stringBuffer.toString().trim();
	}

	/*
	 * 
	 * Wandelt einen String in Großbuchstaben, ersetzt Sonderzeichen durch Leerzeichen
	 * und schreibt Abkürzungen von Straßenbezeichnern aus
	 * 
	 * @param passed
	 */
	public static String Normalize(String passed) {
		
		if (passed.trim().length()>0) {
			char [] passedChar = passed.trim().toCharArray();
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < passedChar.length; i++)
				// die Tabelle deckt nur die Zeichen 0..255 ab
				stringBuffer.append(passedChar[i] < 256 ? szAlphabetNorm[passedChar[i]] : Character.toUpperCase(passedChar[i]));
			
			String salida = stringBuffer.toString();
			if (salida.charAt(salida.length()-1) == '.') {
				for (int j = 0; j < nStreetTransEnd; j += 2) {
					int nPos = salida.indexOf(paStreetTransEnd[j]);
					if (nPos > 0) {
						if (salida.charAt(nPos-1) != ' ') {
							salida = salida.substring(0,nPos)+paStreetTransEnd[j+1]+
							salida.substring(nPos+paStreetTransEnd[j].length());
						}
						else {
							salida = salida.substring(0,nPos-1)+paStreetTransEnd[j+1]+
							salida.substring(nPos+paStreetTransEnd[j].length());
						}
						break;
					}
				}
			}
			for (int j = 0; j < nStreetName; j++) { 
				int nPos = 0; 
				// A street type glued to the previous word is split off when it ends the text or a
				// word: "LINDENWEG" becomes "LINDEN WEG".
				while ((nPos=salida.indexOf(paStreetName[j],nPos)) >= 0) {
					if (nPos >= 0){
						if (nPos > 0 && salida.charAt(nPos-1) != ' ') {
							if (nPos+paStreetName[j].length() < salida.length()) {
								if (salida.charAt(nPos+paStreetName[j].length()) == ' ')
									salida = salida.substring(0,nPos)+" "+
										salida.substring(nPos);
							}
							else 
								salida = salida.substring(0,nPos)+" "+
										salida.substring(nPos);
						}
						nPos += paStreetName[j].length();
					}
				}
			}
			// Lets patterns ending in a space match at the end of the text.
			salida +=" "; 
			for (int j = 0; j < nStreetNormform; j += 2) {
				int nPos = salida.indexOf(paStreetNormform[j]);
				if (nPos > 0) {
					if (salida.charAt(nPos-1) != ' ') { 
						salida = salida.substring(0,nPos)+paStreetNormform[j+1]+
							salida.substring(nPos+paStreetNormform[j].length());
					}
					else {
						salida = salida.substring(0,nPos-1)+paStreetNormform[j+1]+
							salida.substring(nPos+paStreetNormform[j].length());
					}
				}
				else
					if (nPos == 0) {
						salida = salida.substring(0,nPos)+paStreetNormform[j+1]+
							salida.substring(nPos+paStreetNormform[j].length());
					}
			}
			
			// Dots and spaces collapse into a single space only after the abbreviation steps,
			// which rely on the dots.
			char [] salidaRecortada = salida.trim().toCharArray();
			if (salidaRecortada.length == 0) return "";
			stringBuffer = new StringBuffer();
			stringBuffer.append(salidaRecortada[0]);
			boolean bSymbol=false;
			for (int j = 1; j < salidaRecortada.length; j++)
				if ((salidaRecortada[j] == '.') || (salidaRecortada[j] == ' ')) {
					if (!bSymbol)
						stringBuffer.append(' ');
					bSymbol = true; 
				}
				else {
					bSymbol=false;
					stringBuffer.append(salidaRecortada[j]);
				}
			salida = stringBuffer.toString();
			return salida;
		}
	
		return passed.trim();
	}

	/**
	 *  Extraktion eines Straßennamens
	 * 
	 * @param strSource
	 * @return
	 */
	public static String FilterLeadingExpression(String strSource) {
		//  Ist eine Zusatzstraße enthalten ...
		int nPos;
		 
		// Input is expected uppercase. Each entry is tried once, in order, on its first
		// occurrence. Entries ending in a space only cut at the start; entries starting with a
		// space are cut anywhere. "AN DER MÜHLE" becomes "MÜHLE".
		for (int i=0;i < paExtHelpStreetFilter.length;i++){
			// wenn eine Zusatzstraße zurückgegeben wurde gehe weiter
			if ((nPos=strSource.indexOf(paExtHelpStreetFilter[i])) >= 0 ) {
				if (nPos == 0){	
					// gehe soweit zum Straßennamen
					  strSource=strSource.substring(nPos+paExtHelpStreetFilter[i].length()) ;
				}
				// die Gefahr, das sich Straßennamen mit diesen Namen beginnt besteht schon ..
				else if (strSource.charAt(nPos) == ' ')
					strSource = strSource.substring(0, nPos) + strSource.substring(nPos+paExtHelpStreetFilter[i].length()) ;
			}
		}
		return strSource;
	}

	/**
	 *  entfernt einen einem Straßennamen angefügten Bezeichner
	 * 
	 * @param Source
	 * @param Result
	 */
	public static boolean DeleteCommonNormalForm(String Source, String[] Result) {
		// Ist eine Zusatzstraße enthalten ...
		int nPos;
		boolean bFound = false;
		Result[1] = "";
		try {
			// The first entry whose first occurrence ends the text or a word is removed. The
			// spaced variant comes first so its space goes too. "LINDEN WEG" gives
			// ["LINDEN","WEG"] and true; Result needs two slots.
			for (int i = 0; i < nStreetFilterNF; i++) {
				// wenn eine Zusatzstraße zurückgegeben wurde gehe weiter
				if ((nPos = Source.indexOf(paExtStreetFilter[i])) >= 0) {
					if ((nPos + paExtStreetFilter[i].length() == Source.length())
							|| ((((nPos + paExtStreetFilter[i].length()) < Source.length()) &&
							(Source.charAt(nPos + paExtStreetFilter[i].length()) == ' ')))) {
						bFound = true;
						Result[1] = paExtStreetFilter[i].trim();
						nPos += paExtStreetFilter[i].length();
						if (!(nPos < Source.length())) {
							Source = Source.substring(0, nPos - paExtStreetFilter[i].length());
							break;
						}
						Source = Source.substring(0, nPos - paExtStreetFilter[i].length()) + Source.substring(nPos);
						break;
					}
				}
			}
		} catch (IndexOutOfBoundsException eOb) {
		}
		Result[0] = Source.trim();
		return bFound;
	}

	/**
	 * entfernt vor den Straßennamen vorangestellte Einleitungen
	 * 
	 * @param source
	 * @return
	 */
	public static String DeleteCommonStreetFilter(String source) {
		String strings[] = new String[16];
		int nWords; 
		
		nWords = ClsUtils.SplitStringParam(source.toCharArray(), '"', ' ', true, strings);
		StringBuffer stringBuffer = new StringBuffer();
		synchronized (stringBuffer) {
			for (int i = 0; i < nWords; i++) {
				boolean bIgnore = false;
				// Only whole, case-exact word matches are dropped.
				for (int j = 0; j < nCommonStreetFilter; j++) 
					if (strings[i].compareTo(paCommonStreetFilter[j]) == 0) { 
						bIgnore = true; break;
					}
				if (!bIgnore) {
					stringBuffer.append(strings[i]);
					stringBuffer.append(" ");
				}
			}
		}	
		return stringBuffer.toString().trim();
	}

	/**
	 * entfernt alle Leerzeichen aus einem house number bereich
	 * 
	 * @param Source
	 * @return
	 */
	public static String TrimHouseNumberRange(char[] Source) {
		// "12 - 14" becomes "12-14".
		StringBuffer theResult = new StringBuffer();
		for (int i = 0; i < Source.length; i++)
			if (Source[i] != ' ')
				theResult.append(Source[i]);
		return theResult.toString();
	}

	/**
	 * Vergleicht zwei Strings einer bestimmten Länge miteinander und gibt TRUE oder FALSE zurück
	 * 
	 * @param Source
	 * @param Target
	 * @param nLen
	 */
	public static boolean equalsN(char[] Source, char[] Target, int nLen) {
		int nSourPos = 0; 
		int nTarPos = 0; 
		int nLenPos=0;
		for (int i = 0; (i < nLen) && (i < Source.length) && (i < Target.length) ; i++) {
			if (Source[nSourPos] != Target[nTarPos])
				return false;
			nSourPos++;
			nTarPos++;
			nLenPos++;
		}
		// A shorter array that is a prefix also counts as equal: "AB" against "ABC" with nLen 3 is
		// true.
		if (nLenPos == nLen || nLenPos == Source.length || nLenPos == Target.length)
			return true;
		return  false;
	}

	/***
	 * Vergleicht zwei Strings einer bestimmten Länge vom Ende her miteinander
	 * 
	 * @param Source
	 * @param Target
	 * @param nNewlenSource
	 * @param nTargenlen
	 * @param nLen
	 * @return
	 */
	public static boolean equalsReverseN(char[] Source, char[] Target, int nNewlenSource,
			int nTargenlen, int nLen) { 
		int nSourPos = nNewlenSource - 1; 
		int nTarPos = nTargenlen - 1; 
		int nLenPos=0;
		for (int i = 0; (i < nLen) && (i < nNewlenSource) && (i < nTargenlen) ; i++) {
			if (Source[nSourPos] != Target[nTarPos])
				return false;
			nSourPos--;
			nTarPos--;
			nLenPos++;
		}
		// Unlike equalsN, all nLen characters must be compared. "HAUPTSTR" against "STR" is true
		// for nLen 3 and false for 4.
		if (nLenPos == nLen)
			return true;
		return  false;
	}

		// ***************************** Speicherbereich für Sonderzeichen ************************
		/**
		 * Diese Tabelle nimmt alle Sonderzeichen für Umlaute/tremas auf,
		 * welche durch die Einzelzeichen ersetzt werden
		 */
		static char [] [] psLetter =
		{
		 	{'A',0},{'À',0},{'Á',0},{'Â',0},{'Ã',0},{'Ä',0},{'Å',0},
		 	{'à',0},{'á',0},{'â',0},{'ã',0},{'ä',0},{'å',0},

		 	{'B','B'},{'C','S'},{'Ç','S'},{'ç','S'},{'D','D'},{'Ð','D'},{'ð','D'},{'E',0},

		 	{'È',0},{'É',0},{'Ê',0},{'Ë',0},{'è',0},{'é',0},{'ê',0},{'ë',0},{'F','F'},{'G','G'},

		 	{'H','H'},{'I',0},{'Ì',0},{'Í',0},{'Î',0},{'Ï',0},{'ì',0},{'í',0},{'î',0},{'ï',0},

		 	{'J','J'},{'K','K'},{'L','L'},{'M','M'},{'N','N'},{'Ñ','N'},{'ñ','N'},

		 	{'O',0},{'Ò',0},{'Ó',0},{'Ô',0},{'Õ',0},{'Ö',0},{'ò',0},{'ó',0},{'ô',0},
		 	{'õ',0},{'ö',0},{'P','B'},{'Q','K'},{'R','R'},{'S','S'},{'T','D'},{'U',0},

		 	{'Ù',0},{'Ú',0},{'Û',0},{'Ü',0},{'ù',0},{'ú',0},{'û',0},{'ü',0},{'V','F'},
		 	{'W','W'},{'X','S'},{'Y',0},{'Ý',0},{'ý',0},{'ÿ',0},{'Z','S'},{'Ä',0},{'Ö',0},
	 		{'Ü',0},{'ß','S'},{0,0}
		}; 

}
