/*
 * Extends SqlAnnotationMapper and overrides only create(), which returns a new
 * CloudAnnotationRepository.AnnotationItem as the IAnnotation instance.
 */
package com.ralvavan.dp.cache;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.data.SqlAnnotationMapper;

public class ReferenceAnnotationMapper extends SqlAnnotationMapper {

    @Override
    public IAnnotation create() {
        return new CloudAnnotationRepository.AnnotationItem();
    }

}
