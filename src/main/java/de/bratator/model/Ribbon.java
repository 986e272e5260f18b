package de.bratator.model;

import de.bratator.enums.DataTableFilters;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.LayoutText;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Regel;
import de.bratator.enums.RingAusgleich;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"colFilter","rowFilter","nordAusrichtung","höhenBezug","ringAusgleich","displayType","parallel","regel","auswahl","filter",
		"expand","layoutLinien","layoutProfile","layoutQuader","layoutMarkierung","layoutText","layoutTextHöhle",
		"layoutTextLinie","layoutTextBezeichnung","layoutTextTiefe","layoutTextInfo","layoutTextMaterial","layoutTextMaßnahme",
		"layoutLineColors","layoutBackground","layoutZeichnung","layoutFrame","layoutNordpfeil",
		"layoutTitel","layoutTitelFile","layoutTitelSheet","layoutTeilblätter"})
public class Ribbon{
	private DataTableFilters colFilter;
	private DataTableFilters rowFilter;
	private NordAusrichtung nordAusrichtung;
	private Huf6henBezug höhenBezug;
	private RingAusgleich ringAusgleich;
	private DisplayTypes displayType;
	private boolean parallel;
	private Regel regel;
	private String auswahl;
	private boolean filter;
	private boolean expand;
	private LayoutLinien layoutLinien;
	private boolean layoutProfile;
	private boolean layoutQuader;
	private LayoutMarkierung layoutMarkierung;
	private LayoutText layoutText;
	private boolean layoutTextHöhle;
	private boolean layoutTextLinie;
	private boolean layoutTextBezeichnung;
	private boolean layoutTextTiefe;
	private boolean layoutTextInfo;
	private boolean layoutTextMaterial;
	private boolean layoutTextMaßnahme;
	private LayoutLineColors layoutLineColors;
	private LayoutBackground layoutBackground;
	private boolean layoutZeichnung;
	private LayoutFrame layoutFrame;
	private boolean layoutNordpfeil;
	private boolean layoutTeilblätter;
	private boolean layoutTitel;
	private boolean layoutTitelFile;
	private boolean layoutTitelSheet;
	// These are the defaults for a new ribbon. clone() starts from them and then overwrites each
	// copied property. auswahl starts as an empty string, not null.
	public Ribbon(){
		colFilter = DataTableFilters.COL_ALLE;
		rowFilter = DataTableFilters.ROW_ALLE;
		nordAusrichtung = NordAusrichtung.GEOGRAPHISCH;
		höhenBezug = Huf6henBezug.EINGANG;
		ringAusgleich = RingAusgleich.KEIN;
		displayType = DisplayTypes.DATEN;
		parallel = false;
		regel = Regel.KEINE;
		auswahl = "";
		filter = false;
		expand = false;
		layoutLinien = LayoutLinien.MESSLINIEN;
		layoutProfile = false;
		layoutQuader = false;
		layoutMarkierung = LayoutMarkierung.KEINE;
		layoutText = LayoutText.KEINE;
		layoutTextHöhle = true;
		layoutTextLinie = false;
		layoutTextBezeichnung = false;
		layoutTextTiefe = false;
		layoutTextInfo = false;
		layoutTextMaterial = false;
		layoutTextMaßnahme = false;
		layoutLineColors = LayoutLineColors.DEFAULT;
		layoutBackground = LayoutBackground.WEISS;
		layoutZeichnung = false;
		layoutFrame = LayoutFrame.RASTER;
		layoutNordpfeil = true;
		layoutTeilblätter = false;
		layoutTitel = false;
		layoutTitelFile = false;
		layoutTitelSheet = false;
	}
	
	// This flag is kept out of the XML by the @XmlTransient getter and is not copied by clone(),
	// so every clone starts with muster false.
	private boolean muster = false;
	
	// This copies through the public accessors instead of calling Object.clone(), so the class
	// does not need to implement Cloneable. Enum values and the auswahl string are shared by
	// reference. Every property in the propOrder list is copied; muster is not.
	@Override
	public Ribbon clone(){
		Ribbon clone = new Ribbon();
		clone.setColFilter(getColFilter());
		clone.setRowFilter(getRowFilter());
		clone.setNordAusrichtung(getNordAusrichtung());
		clone.setHöhenBezug(getHöhenBezug());
		
		clone.setRingAusgleich(getRingAusgleich());
		clone.setDisplayType(getDisplayType());
		clone.setParallel(isParallel());
		clone.setRegel(getRegel());
		clone.setAuswahl(getAuswahl());
		clone.setFilter(isFilter());
		clone.setExpand(isExpand());
		clone.setLayoutLinien(getLayoutLinien());
		clone.setLayoutProfile(isLayoutProfile());
		clone.setLayoutQuader(isLayoutQuader());
		clone.setLayoutMarkierung(getLayoutMarkierung());
		clone.setLayoutText(getLayoutText());
		clone.setLayoutTextHöhle(isLayoutTextHöhle());
		clone.setLayoutTextLinie(isLayoutTextLinie());
		clone.setLayoutTextBezeichnung(isLayoutTextBezeichnung());
		clone.setLayoutTextTiefe(isLayoutTextTiefe());
		clone.setLayoutTextInfo(isLayoutTextInfo());
		clone.setLayoutTextMaterial(isLayoutTextMaterial());
		clone.setLayoutTextMaßnahme(isLayoutTextMaßnahme());
		clone.setLayoutLineColors(getLayoutLineColors());
		// getLayoutBackground() can report WEISS in place of the stored value, so the field is
		// copied directly and the clone keeps the original background.
		clone.setLayoutBackground(layoutBackground);
		clone.setLayoutZeichnung(isLayoutZeichnung());
		clone.setLayoutFrame(getLayoutFrame());
		clone.setLayoutNordpfeil(isLayoutNordpfeil());
		clone.setLayoutTeilblätter(isLayoutTeilblätter());
		clone.setLayoutTitel(isLayoutTitel());
		clone.setLayoutTitelFile(isLayoutTitelFile());
		clone.setLayoutTitelSheet(isLayoutTitelSheet());
		return clone;
	}
	/**
	 * @return the colFilter
	 */
	public DataTableFilters getColFilter() {
		return colFilter;
	}

	/** 
	 * @param colFilter the colFilter to set
	 */
	public void setColFilter(DataTableFilters colFilter) {
		this.colFilter = colFilter;
	}

	/**
	 * @return the rowFilter
	 */
	public DataTableFilters getRowFilter() {
		return rowFilter;
	}
	/**
	 * @param dataTableFilters the rowFilter to set
	 */
	public void setRowFilter(DataTableFilters dataTableFilters) {
		this.rowFilter = dataTableFilters;
	}

	/**
	 * @return the displayType
	 */
	public DisplayTypes getDisplayType() {
		return displayType;
	}

	/**
	 * @param displayType the displayType to set
	 */
	public void setDisplayType(DisplayTypes displayType) {
		this.displayType = displayType;
	}
	/**
	 * @return the parallel
	 */
	public boolean isParallel() {
		return parallel;
	}
	/**
	 * @param parallel -  the parallel to set
	 */
	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}
	/**
	 * @return the regel
	 */
	public Regel getRegel() {
		return regel;
	}
	/**
	 * @param regel - the regel to set
	 */
	public void setRegel(Regel regel) {
		this.regel = regel;
	}
	/**
	 * @return the auswahl
	 */
	public String getAuswahl() {
		return auswahl;
	}
	/**
	 * @param auswahl the auswahl to set
	 */
	public void setAuswahl(String auswahl) {
		this.auswahl = auswahl;
	}
	/**
	 * @return the filter
	 */
	public boolean isFilter() {
		return filter;
	}
	/**
	 * @param filter the filter to set
	 */
	public void setFilter(boolean filter) {
		this.filter = filter;
	}
	/**
	 * @return the expand
	 */
	public boolean isExpand() {
		return expand;
	}
	/**
	 * @param expand the expand to set
	 */
	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	// This reports WEISS whenever layoutZeichnung is on and the display type is GRUNDRISS,
	// LÄNGSSCHNITT or PROFIL, whatever background is stored. The field itself is left unchanged,
	// so the stored value shows again once either condition no longer holds. No accessor returns
	// the raw field while the override applies.
	public LayoutBackground getLayoutBackground(){
		if(isLayoutZeichnung() && (getDisplayType()==DisplayTypes.GRUNDRISS || getDisplayType()==DisplayTypes.LÄNGSSCHNITT || getDisplayType()==DisplayTypes.PROFIL)) return LayoutBackground.WEISS;
		return layoutBackground;
	}
	/**
	 * @param layoutBackground - the layoutBackground to set
	 */
	public void setLayoutBackground(LayoutBackground layoutBackground) {
		this.layoutBackground = layoutBackground;
	}
	public LayoutLineColors getLayoutLineColors() {
		return layoutLineColors;
	}
	/**
	 * @param layoutLineColors the layoutLineColors to set
	 */
	public void setLayoutLineColors(LayoutLineColors layoutLineColors) {
		this.layoutLineColors = layoutLineColors;
	}
	/**
	 * @return the layoutText
	 */
	public LayoutText getLayoutText() {
		return layoutText;
	}
	/**
	 * @param layoutText the layoutText to set
	 */
	public void setLayoutText(LayoutText layoutText) {
		this.layoutText = layoutText;
	}
	/**
	 * @return the layoutTextHöhle
	 */
	public boolean isLayoutTextHöhle() {
		return layoutTextHöhle;
	}
	/**
	 * @param layoutTextHöhle the layoutTextHöhle to set
	 */
	public void setLayoutTextHöhle(boolean layoutTextHöhle) {
		this.layoutTextHöhle = layoutTextHöhle;
	}
	/**
	 * @return the layoutTextLinie
	 */
	public boolean isLayoutTextLinie() {
		return layoutTextLinie;
	}
	/**
	 * @param layoutTextLinie the layoutTextLinie to set
	 */
	public void setLayoutTextLinie(boolean layoutTextLinie) {
		this.layoutTextLinie = layoutTextLinie;
	}
	/**
	 * @return the layoutTextBezeichnung
	 */
	public boolean isLayoutTextBezeichnung() {
		return layoutTextBezeichnung;
	}
	/**
	 * @param layoutTextBezeichnung the layoutTextBezeichnung to set
	 */
	public void setLayoutTextBezeichnung(boolean layoutTextBezeichnung) {
		this.layoutTextBezeichnung = layoutTextBezeichnung;
	}
	/**
	 * @return the layoutTextTiefe
	 */
	public boolean isLayoutTextTiefe() {
		return layoutTextTiefe;
	}
	/**
	 * @param layoutTextTiefe the layoutTextTiefe to set
	 */
	public void setLayoutTextTiefe(boolean layoutTextTiefe) {
		this.layoutTextTiefe = layoutTextTiefe;
	}
	/**
	 * @return the layoutTextInfo
	 */
	public boolean isLayoutTextInfo() {
		return layoutTextInfo;
	}
	/**
	 * @param layoutTextInfo the layoutTextInfo to set
	 */
	public void setLayoutTextInfo(boolean layoutTextInfo) {
		this.layoutTextInfo = layoutTextInfo;
	}
	/**
	 * @return the layoutTextMaterial
	 */
	public boolean isLayoutTextMaterial() {
		return layoutTextMaterial;
	}
	/**
	 * @param layoutTextMaterial the layoutTextMaterial to set
	 */
	public void setLayoutTextMaterial(boolean layoutTextMaterial) {
		this.layoutTextMaterial = layoutTextMaterial;
	}
	/**
	 * @return the layoutTextMaßnahme
	 */
	public boolean isLayoutTextMaßnahme() {
		return layoutTextMaßnahme;
	}
	/**
	 * @param layoutTextMaßnahme the layoutTextMaßnahme to set
	 */
	public void setLayoutTextMaßnahme(boolean layoutTextMaßnahme) {
		this.layoutTextMaßnahme = layoutTextMaßnahme;
	}
	/**
	 * @return the layoutLinien
	 */
	public LayoutLinien getLayoutLinien() {
		return layoutLinien;
	}
	/**
	 * @param layoutLinien the layoutLinien to set
	 */
	public void setLayoutLinien(LayoutLinien layoutLinien) {
		this.layoutLinien = layoutLinien;
	}
	/**
	 * @return the layoutProfile
	 */
	public boolean isLayoutProfile() {
		return layoutProfile;
	}
	/**
	 * @param layoutProfile the layoutProfile to set
	 */
	public void setLayoutProfile(boolean layoutProfile) {
		this.layoutProfile = layoutProfile;
	}
	/**
	 * @return the layoutQuader
	 */
	public boolean isLayoutQuader() {
		return layoutQuader;
	}
	/**
	 * @param layoutQuader the layoutQuader to set
	 */
	public void setLayoutQuader(boolean layoutQuader) {
		this.layoutQuader = layoutQuader;
	}
	/**
	 * @return the layoutMarkierung
	 */
	public LayoutMarkierung getLayoutMarkierung() {
		return layoutMarkierung;
	}
	/**
	 * @param layoutMarkierung the layoutMarkierung to set
	 */
	public void setLayoutMarkierung(LayoutMarkierung layoutMarkierung) {
		this.layoutMarkierung = layoutMarkierung;
	}
	/**
	 * @return the ringAusgleich
	 */
	public RingAusgleich getRingAusgleich() {
		return ringAusgleich;
	}
	/**
	 * @param ringAusgleich the ringAusgleich to set
	 */
	public void setRingAusgleich(RingAusgleich ringAusgleich) {
		this.ringAusgleich = ringAusgleich;
	}
	/**
	 * @return the nordAusrichtung
	 */
	public NordAusrichtung getNordAusrichtung() {
		return nordAusrichtung;
	}
	/**
	 * @param nordMagnet the nordAusrichtung to set
	 */
	public void setNordAusrichtung(NordAusrichtung nordMagnet) {
		this.nordAusrichtung = nordMagnet;
	}
	/**
	 * @return the höhenBezug
	 */
	public Huf6henBezug getHöhenBezug() {
		return höhenBezug;
	}
	/**
	 * @param höhenBezug the höhenBezug to set
	 */
	public void setHöhenBezug(Huf6henBezug höhenBezug) {
		this.höhenBezug = höhenBezug;
	}
	/**
	 * @return the layoutFrame
	 */
	public LayoutFrame getLayoutFrame() {
		return layoutFrame;
	}
	/**
	 * @return the layoutZeichnung
	 */
	public boolean isLayoutZeichnung() {
		return layoutZeichnung;
	}
	/**
	 * @param layoutZeichnung - the layoutZeichnung to set
	 */
	public void setLayoutZeichnung(boolean layoutZeichnung) {
		this.layoutZeichnung = layoutZeichnung;
	}
	/**
	 * @param layoutFrame - the layoutFrame to set
	 */
	public void setLayoutFrame(LayoutFrame layoutFrame) {
		this.layoutFrame = layoutFrame;
	}
	/**
	 * @return the layoutNordpfeil
	 */
	public boolean isLayoutNordpfeil() {
		return layoutNordpfeil;
	}
	/**
	 * @param layoutNordpfeil - the layoutNordpfeil to set
	 */
	public void setLayoutNordpfeil(boolean layoutNordpfeil) {
		this.layoutNordpfeil = layoutNordpfeil;
	}
	/**
	 * @return the layoutTeilblätter
	 */
	public boolean isLayoutTeilblätter() {
		return layoutTeilblätter;
	}
	/**
	 * @param layoutTeilblätter the layoutTeilblätter to set
	 */
	public void setLayoutTeilblätter(boolean layoutTeilblätter) {
		this.layoutTeilblätter = layoutTeilblätter;
	}
	/**
	 * @return the layoutTitel
	 */
	public boolean isLayoutTitel() {
		return layoutTitel;
	}
	/**
	 * @param layoutTitel the layoutTitel to set
	 */
	public void setLayoutTitel(boolean layoutTitel) {
		this.layoutTitel = layoutTitel;
	}
	/**
	 * @return the layoutTitelFile
	 */
	public boolean isLayoutTitelFile() {
		return layoutTitelFile;
	}
	/**
	 * @param layoutTitelFile the layoutTitelFile to set
	 */
	public void setLayoutTitelFile(boolean layoutTitelFile) {
		this.layoutTitelFile = layoutTitelFile;
	}
	/**
	 * @return the layoutTitelSheet
	 */
	public boolean isLayoutTitelSheet() {
		return layoutTitelSheet;
	}
	/**
	 * @param layoutTitelSheet the layoutTitelSheet to set
	 */
	public void setLayoutTitelSheet(boolean layoutTitelSheet) {
		this.layoutTitelSheet = layoutTitelSheet;
	}
	
	// Because this getter is transient, muster is never written to or read from XML. A ribbon that
	// has just been unmarshalled has muster false until setMuster is called.
	@XmlTransient
	public boolean isMuster(){
		return muster;
	}
	/**
	 * @param muster the muster to set
	 */
	public void setMuster(boolean muster) {
		this.muster = muster;
	}
}
