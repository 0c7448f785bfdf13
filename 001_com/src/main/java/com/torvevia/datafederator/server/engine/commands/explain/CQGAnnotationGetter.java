/*
 * Renders one named annotation of an explain-plan node as indented text lines. setInfoName must
 * run first: it stores the upper-cased name and the matching CQGAnnotationType, and getInfo,
 * getInfos and appendInfo all read these two fields. appendInfo asks getInfos for the lines, which
 * routes the node to operator-level, block-level, localization or color extraction. It then writes
 * an "ANNOTATION[name]" header and one line per item, moving the caller's TreeIndentator down and
 * back up so its depth ends where it started.
 */
package com.torvevia.datafederator.server.engine.commands.explain;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.Domain;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.Key;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.binding.FilterVariablesAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.rules.semijoin.NeedReductionAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.rules.semijoin.NeedReductionVariable;
import com.torvevia.datafederator.server.engine.optimizer.rules.semijoin.NewReducibleVariable;
import com.torvevia.datafederator.server.engine.optimizer.rules.semijoin.ReducibleAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class CQGAnnotationGetter extends InfoGetter {
	/**
	 * New line character.
	 */
	private final static char NEWLINE = '\n';

	private final static String LOCALIZATION = "LOCALIZATION";

	private final static String COLOR = "COLOR";

	/**
	 * Annotation name.
	 */
	private String annotationName;

	/**
	 * Annotation type.
	 */
	private CQGAnnotationType annotationType;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torvevia.datafederator.server.engine.commands.explain.InfoGetter#setInfoName(java.lang.String)
	 */
	@Override
	public void setInfoName(final String annotationName) {
		// Upper-casing with Locale.ENGLISH keeps the result independent of the default locale. The
		// result is both the printed label and the key for Enum.valueOf, which throws
		// IllegalArgumentException for a name that matches no constant.
		this.annotationName = annotationName.toUpperCase(Locale.ENGLISH);
		this.annotationType = CQGAnnotationType.valueOf(this.annotationName);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torvevia.datafederator.server.engine.commands.explain.InfoGetter#getInfo(java.lang.Object)
	 */
	@Override
	public String getInfo(final Object node) {
		// Gives "NAME:text" when the node carries the annotation. It gives "NAME: -" when the
		// annotation is absent or the node is not a CQGNode; only the dash form has a space after
		// the colon.
		if (node instanceof CQGNode) {
			CQGAnnotation annotation = ((CQGNode) node).getAnnotation(this.annotationType);
			if (null == annotation) {
				return this.annotationName + ": -";
			}
			return this.annotationName + ":" + annotation.toString();
		}
		return this.annotationName + ": -";
	}

	/**
	 * Splits the annotation into display lines by type. Domains, keys and nullable entries give
	 * one line per item, output and projected variables give one toString line, and semijoin and
	 * filter variables give one line per variable or "EMPTY". Other types, a missing annotation or
	 * a non-CQGNode give an empty list. Any Throwable, such as a ClassCastException from a cast,
	 * is caught and its message becomes a line instead of ending the explain output.
	 */
	private ArrayList<String> getOperatorLevelAnnotation(final Object node) {
		ArrayList<String> infos = new ArrayList<String>();
		try {
			if (node instanceof CQGNode) {
				CQGAnnotation annotation = ((CQGNode) node).getAnnotation(this.annotationType);
				if (null != annotation) {

					if (this.annotationType == CQGAnnotationType.DOMAIN) {
						Iterator<Domain> domains = ((DomainAnnotation) annotation).iterator();
						while (domains.hasNext()) {
							infos.add(domains.next().toString());
						}
					} else if (this.annotationType == CQGAnnotationType.KEY) {
						Iterator<Key<PlanVariable>> it = ((KeyAnnotation) annotation).getKeys().iterator();
						while (it.hasNext()) {
							infos.add(it.next().toString());
						}
					} else if (this.annotationType == CQGAnnotationType.NULLABLE) {

						Iterator<Object> it = ((NullableAnnotation) annotation).getNullableList().iterator();
						while (it.hasNext()) {
							// Nullable entries may span several lines, so their newlines become
							// spaces to keep each entry on a single tree line.
							infos.add(removeNewline(it.next().toString()));
						}
					} else if (this.annotationType == CQGAnnotationType.OUTPUT_VARS) {
						infos.add(((OutputVarAnnotation) annotation).toString());
					} else if (this.annotationType == CQGAnnotationType.PROJECTED_VARS) {

						infos.add(((ProjectedVarAnnotation) annotation).toString());
					} else if (this.annotationType == CQGAnnotationType.SJ_NEEDREDUCVARS) {

						NeedReductionAnnotation ann = (NeedReductionAnnotation) annotation;

						// "EMPTY" marks an annotation that is present but has no variables, unlike
						// a missing annotation, which yields no line.
						if (ann.getVariables().size() == 0) {
							infos.add("EMPTY");
						} else {
							Iterator<NeedReductionVariable> it = ann.getVariables().iterator();
							while (it.hasNext()) {
								infos.add(it.next().toString());
							}
						}

					} else if (this.annotationType == CQGAnnotationType.SJ_REDUCVARS) {

						ReducibleAnnotation ann = (ReducibleAnnotation) annotation;

						if (ann.getVariables().size() == 0) {
							infos.add("EMPTY");
						} else {
							Iterator<NewReducibleVariable> it = ann.getVariables().iterator();
							while (it.hasNext()) {
								infos.add(it.next().toString());
							}
						}

					} else if (this.annotationType == CQGAnnotationType.FILTER_VARS) {
						FilterVariablesAnnotation ann = (FilterVariablesAnnotation) annotation;

						if (ann.getVariables().size() == 0) {
							infos.add("EMPTY");
						} else {
							for (PlanVariable var : ann.getVariables()) {
								// Filter variables are shown in their SQL form rather than through
								// toString.
								infos.add(var.toSQLString());
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			infos.add(e.getMessage());
		}
		return infos;
	}

	/**
	 * Returns the list of block annotation
	 * 
	 * @param node
	 *            object for which we try to retrieve info
	 * @return list of strings to display info for object
	 */
	private List<String> getBlockLevelAnnotation(Object node) {
		// Unlike the operator-level path, this also accepts BlockExpression owners. Only
		// STATISTICS_ANNOTATION yields content: its multi-line toString is split into one item per
		// line.
		List<String> infos = new ArrayList<String>();
		try {
			CQGAnnotation annotation = null;
			if (node instanceof CQGNode) {
				annotation = ((CQGNode) node).getAnnotation(this.annotationType);
			} else if (node instanceof BlockExpression) {
				annotation = ((BlockExpression) node).getAnnotation(this.annotationType);
			}

			if (null != annotation) {
				if (this.annotationType == CQGAnnotationType.STATISTICS_ANNOTATION) {
					infos = stringToList(annotation.toString());
				}
			}
		} catch (Throwable e) {
			infos.add(e.getMessage());
		}
		return infos;
	}

	private List<String> getInfos(final Object node) {
		// STATISTICS_ANNOTATION goes to the block-level path and the six listed types to the
		// operator path. The two semijoin types are not listed and reach the operator path through
		// the final default. LOCALIZATION and COLOR are matched by name, ignoring case.
		if (this.annotationType != null) {
			if (this.annotationType == CQGAnnotationType.KEY || this.annotationType == CQGAnnotationType.DOMAIN || this.annotationType == CQGAnnotationType.NULLABLE
					|| this.annotationType == CQGAnnotationType.OUTPUT_VARS || this.annotationType == CQGAnnotationType.PROJECTED_VARS
					|| this.annotationType == CQGAnnotationType.FILTER_VARS) {
				return getOperatorLevelAnnotation(node);
			}

			if (this.annotationType == CQGAnnotationType.STATISTICS_ANNOTATION) {
				return getBlockLevelAnnotation(node);
			}
		}

		if (this.annotationName.equalsIgnoreCase(LOCALIZATION)) {
			return getLocalization(node);
		}

		if (this.annotationName.equalsIgnoreCase(COLOR)) {
			return getColor(node);
		}

		// By default we assume it's an operator level annotation
		return getOperatorLevelAnnotation(node);
	}

	private ArrayList<String> getLocalization(Object node) {
		ArrayList<String> infos = new ArrayList<String>();
		try {
			if (node instanceof CQGNode) {
				// Shows the source of the node's localization; owners that are not CQGNodes give
				// no lines.
				infos.add(((CQGNode) node).getLocalization().getSource().toString());
			}
		} catch (Throwable e) {
			infos.add(e.getMessage());
		}
		return infos;
	}

	private ArrayList<String> getColor(Object node) {
		ArrayList<String> infos = new ArrayList<String>();
		try {
			if (node instanceof VDGNode) {
				// The color is the OBJECT mark of a VDG node; other owners give no lines.
				infos.add(((VDGNode) node).getMark(VDGMarkType.OBJECT).toString());
			}
		} catch (Throwable e) {
			infos.add(e.getMessage());
		}
		return infos;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.torvevia.datafederator.server.engine.commands.explain.InfoGetter#appendInfo(java.lang.StringBuilder,
	 *      com.torvevia.datafederator.server.engine.commands.explain.TreeIndentator, java.lang.Object, boolean, boolean, boolean)
	 */
	@Override
	public StringBuilder appendInfo(final StringBuilder sb, final TreeIndentator indentator, final Object owner, final boolean ownerIsLastChild, final boolean printCardinalityOnly,
			final boolean infoIsLastChild) {
		// Print cardinality if requested
		if (printCardinalityOnly && owner instanceof CQGNode) {
			// Cardinality-only mode writes just the number, with no newline, header or
			// indentation. It relies on the CQGNode carrying a statistics annotation.
			StatisticsAnnotation annot = (StatisticsAnnotation) ((CQGNode) owner).getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			sb.append(annot.getCardinality());
			return sb;
		}

		List<String> infos = getInfos(owner);
		if (infos.isEmpty()) {
			// An empty result still prints one "null" line, so the header always has at least one
			// child line.
			infos.add("null");
		}

		// Determine whether the owner has children or not
		boolean ownerHasChildren = true;
		if (owner instanceof CQGNode) {
			if (((CQGNode) owner).getSubNodes().isEmpty()) {
				ownerHasChildren = false;
			}
		} else if (owner instanceof VDGNode) {
			if (((VDGNode) owner).getIncomingLinks().length == 0) {
				ownerHasChildren = false;
			}
		} else if (owner instanceof BlockExpression) {
			// The owner is cast to AQGBlock here, so a BlockExpression owner must also be an
			// AQGBlock. It counts as childless only when the VDG lists neither filters nor evals
			// for it.
			int filters = ((AQGBlock) owner).getAQG().getVDG().getFilters((BlockExpression) owner).length;
			int evals = ((AQGBlock) owner).getAQG().getVDG().getEval((BlockExpression) owner).length;
			if (filters == 0 && evals == 0) {
				ownerHasChildren = false;
			}
		} else if (owner instanceof BlockExtension) {
			// The same test for an extension uses the VDG's getLof and getLoe lists.
			int filters = ((AQGBlock) owner).getAQG().getVDG().getLof((BlockExtension) owner).length;
			int evals = ((AQGBlock) owner).getAQG().getVDG().getLoe((BlockExtension) owner).length;
			if (filters == 0 && evals == 0) {
				ownerHasChildren = false;
			}
		}

		sb.append(NEWLINE);

		// Two goDown calls place the header: the first at the owner's level, and the second
		// choosing which arguments to pass by owner type. The two goUp calls at the end undo both.
		indentator.goDown(infoIsLastChild, ownerIsLastChild);

		if (owner instanceof AQGCQGNodeImpl) {
			indentator.goDown(infoIsLastChild, false);
		} else {
			indentator.goDown(true, !ownerHasChildren);
		}

		sb.append(indentator.getIndentation());
		sb.append("ANNOTATION[");
		sb.append(this.annotationName);
		sb.append(']');
		sb.append(NEWLINE);

		// For each item, the first goDown argument is true only on the last item. The matching
		// goUp returns to header depth, so the next item is indented at the same level.
		for (int i = 0; i < infos.size(); i++) {
			indentator.goDown(i == infos.size() - 1, infoIsLastChild);
			sb.append(indentator.getIndentation());
			sb.append(infos.get(i));
			sb.append(NEWLINE);
			indentator.goUp();
		}
		// This indentation comes after the last newline, at header depth, so whatever the caller
		// appends next starts indented.
		sb.append(indentator.getIndentation());

		indentator.goUp();
		indentator.goUp();

		return sb;
	}

	private List<String> stringToList(String input) {
		// StringTokenizer drops empty tokens, so "a\n\nb" gives ["a", "b"]. Text without a newline
		// gives one item, and an empty string gives an empty list.
		StringTokenizer tokens = new StringTokenizer(input, "\n", false);

		List<String> list = new ArrayList<String>(tokens.countTokens());

		while (tokens.hasMoreTokens()) {
			list.add(tokens.nextToken());
		}

		return list;
	}

	private String removeNewline(String input) {
		// Replaces every newline with a space, so "x\ny" becomes "x y".
		return input.replace(NEWLINE, ' ');
	}
}
